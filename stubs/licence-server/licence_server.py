#!/usr/bin/env python3
"""Stand-in for the operator's licence server, which can't be had.

A UDP server on 127.0.0.1 at the port given as the first argument. It answers every
request (the native getauth's datagram) "*expired|#": the stand-in always refuses.
Prints one line when listening, then runs until killed.
"""
import socket
import sys

port = int(sys.argv[1])
sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
sock.bind(("127.0.0.1", port))
print("licence stand-in listening on 127.0.0.1:%d" % port, flush=True)
while True:
    _, sender = sock.recvfrom(2048)
    sock.sendto(b"*expired|#", sender)
