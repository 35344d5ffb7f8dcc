/*
 * Stand-in for the operator's native dialer library (libdialer-jni.so), which is not
 * part of this project and can't be had. It implements every native of
 * com.welrarel.dialer.AudioInterface:
 * - audioinit: the settings line "key0 key1 SECRET HOST:PORT key4" (word 2 a 16-byte
 *   secret, word 3 the licence server from env DIALER_LICENCE_SERVER, loopback by default);
 * - getauth: the seven values as one text datagram to that server; its answer, "" if none;
 * - openudpserver/sendudp1/closeudp/rcvudp: plain UDP sockets, the handle is the fd;
 * - G.729 by libbcg729, GSM by libgsm, echo cancelling by libspeexdsp, G.711 mu-law here;
 * - iLBC (no package has it): a plain stand-in, 240 samples -> 48 mu-law averages of 5
 *   samples + 2 zero bytes = 50 bytes, and back; each mu-law byte is stored inverted, so
 *   that a zero byte (a muted or lost frame's payload) stands for silence.
 * Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux
 *        dialer_jni.c -o libdialer-jni.so -lbcg729 -lgsm -lspeexdsp
 */
#include <jni.h>
#include <errno.h>
#include <netdb.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>
#include <bcg729/encoder.h>
#include <bcg729/decoder.h>
#include <gsm.h>
#include <speex/speex_echo.h>

#define FN(name) Java_com_welrarel_dialer_AudioInterface_##name
#define DEFAULT_SERVER "127.0.0.1:47123"
#define ILBC_SAMPLES 240
#define ILBC_BYTES 50
#define ILBC_STEP 5

static bcg729EncoderChannelContextStruct *g729enc;
static bcg729DecoderChannelContextStruct *g729dec;
static gsm gsmenc, gsmdec;
static SpeexEchoState *echo;
static int echoFrame;
static int ilbcReady;

static const char *server(void)
{
    const char *s = getenv("DIALER_LICENCE_SERVER");
    return s && *s ? s : DEFAULT_SERVER;
}

/* Resolves "host:port" (IPv4) into a. */
static int resolve(const char *host, int port, struct sockaddr_in *a)
{
    struct addrinfo hints = {0}, *res;
    char p[8];
    hints.ai_family = AF_INET;
    hints.ai_socktype = SOCK_DGRAM;
    snprintf(p, sizeof p, "%d", port);
    if (getaddrinfo(host, p, &hints, &res) != 0)
        return -1;
    memcpy(a, res->ai_addr, sizeof *a);
    freeaddrinfo(res);
    return 0;
}

static unsigned char mulaw(int s)
{
    int sign = 0, exp = 7, mask = 0x4000;
    if (s < 0) { s = -s; sign = 0x80; }
    if (s > 32635) s = 32635;
    s += 0x84;
    while (exp > 0 && !(s & mask)) { exp--; mask >>= 1; }
    return ~(sign | exp << 4 | ((s >> (exp + 3)) & 0x0F));
}

static short linear(unsigned char u)
{
    int t;
    u = ~u;
    t = (((u & 0x0F) << 3) + 0x84) << ((u & 0x70) >> 4);
    return (u & 0x80) ? 0x84 - t : t - 0x84;
}

/* 16-bit little-endian PCM sample i of b */
#define SAMPLE(b, i) ((short) (((unsigned char) (b)[2 * (i)]) | ((b)[2 * (i) + 1] << 8)))
#define PUT(b, i, v) ((b)[2 * (i)] = (jbyte) ((v) & 0xFF), (b)[2 * (i) + 1] = (jbyte) (((v) >> 8) & 0xFF))

JNIEXPORT jbyteArray JNICALL FN(audioinit)(JNIEnv *env, jclass c)
{
    char line[300];
    int n = snprintf(line, sizeof line, "key0 key1 stand-in-secret! %.200s key4", server());
    jbyteArray r = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, r, 0, n, (const jbyte *) line);
    return r;
}

JNIEXPORT jstring JNICALL FN(getauth)(JNIEnv *env, jclass c, jint a, jint b, jint d,
        jint e, jint f, jlong g, jint h)
{
    char host[256], msg[200], ans[1500] = "", *colon;
    struct sockaddr_in addr;
    struct pollfd p;
    int fd, n, i;
    snprintf(host, sizeof host, "%s", server());
    colon = strrchr(host, ':');
    if (!colon)
        return (*env)->NewStringUTF(env, "");
    *colon = 0;
    if (resolve(host, atoi(colon + 1), &addr) != 0 || (fd = socket(AF_INET, SOCK_DGRAM, 0)) < 0)
        return (*env)->NewStringUTF(env, "");
    n = snprintf(msg, sizeof msg, "%d %d %d %d %d %lld %d", a, b, d, e, f, (long long) g, h);
    p.fd = fd;
    p.events = POLLIN;
    if (connect(fd, (struct sockaddr *) &addr, sizeof addr) == 0 && send(fd, msg, n, 0) == n
            && poll(&p, 1, 1500) == 1 && (n = recv(fd, ans, sizeof ans - 1, 0)) > 0) {
        ans[n] = 0;
        for (i = 0; i < n; i++)
            if (ans[i] == 0 || (unsigned char) ans[i] >= 0x80) ans[i] = '?';   /* ASCII for NewStringUTF */
    }
    close(fd);
    return (*env)->NewStringUTF(env, ans);
}

JNIEXPORT jint JNICALL FN(openudpserver)(JNIEnv *env, jclass c, jint port)
{
    struct sockaddr_in a = {0};
    int fd = socket(AF_INET, SOCK_DGRAM, 0);
    if (fd < 0)
        return -1;
    a.sin_family = AF_INET;
    a.sin_addr.s_addr = htonl(INADDR_ANY);
    a.sin_port = htons(port);
    if (bind(fd, (struct sockaddr *) &a, sizeof a) != 0) {
        close(fd);
        return -1;
    }
    return fd;
}

JNIEXPORT void JNICALL FN(sendudp1)(JNIEnv *env, jclass c, jint handle, jbyteArray data,
        jint len, jstring address, jint port)
{
    struct sockaddr_in a;
    const char *host = (*env)->GetStringUTFChars(env, address, NULL);
    jbyte *buf;
    if (!host)
        return;
    if (resolve(host, port, &a) == 0 && len >= 0 && len <= (*env)->GetArrayLength(env, data)) {
        buf = (*env)->GetByteArrayElements(env, data, NULL);
        sendto(handle, buf, len, 0, (struct sockaddr *) &a, sizeof a);
        (*env)->ReleaseByteArrayElements(env, data, buf, JNI_ABORT);
    }
    (*env)->ReleaseStringUTFChars(env, address, host);
}

/* shutdown() wakes a rcvudp blocked on the handle in another thread. */
JNIEXPORT jint JNICALL FN(closeudp)(JNIEnv *env, jclass c, jint handle)
{
    shutdown(handle, SHUT_RDWR);
    return close(handle);
}

JNIEXPORT jbyteArray JNICALL FN(rcvudp)(JNIEnv *env, jclass c, jint handle)
{
    char buf[65536];
    struct sockaddr_in from;
    socklen_t flen;
    jbyteArray r;
    int n;
    do {
        flen = sizeof from;
        n = recvfrom(handle, buf, sizeof buf, 0, (struct sockaddr *) &from, &flen);
    } while (n < 0 && errno == EINTR);
    if (n < 0 || (n == 0 && flen == 0))   /* closed: an error, or woken by shutdown */
        return NULL;
    r = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, r, 0, n, (const jbyte *) buf);
    return r;
}

/* pname (the package name) is not checked by the stand-in. */
JNIEXPORT void JNICALL FN(initCodec)(JNIEnv *env, jclass c, jbyteArray pname)
{
    if (!g729enc) g729enc = initBcg729EncoderChannel(0);
    if (!g729dec) g729dec = initBcg729DecoderChannel();
}

/* G.729: every 80 samples (160 bytes) -> 10 bytes; len is not used (callers pass 0). */
JNIEXPORT jbyteArray JNICALL FN(encode)(JNIEnv *env, jclass c, jbyteArray sample, jint len)
{
    int frames = (*env)->GetArrayLength(env, sample) / 160, i, j;
    jbyteArray r = (*env)->NewByteArray(env, frames * 10);
    jbyte *in = (*env)->GetByteArrayElements(env, sample, NULL);
    int16_t pcm[80];
    uint8_t out[10], outLen;
    FN(initCodec)(env, c, NULL);
    for (i = 0; i < frames; i++) {
        for (j = 0; j < 80; j++) pcm[j] = SAMPLE(in + i * 160, j);
        bcg729Encoder(g729enc, pcm, out, &outLen);
        (*env)->SetByteArrayRegion(env, r, i * 10, 10, (const jbyte *) out);
    }
    (*env)->ReleaseByteArrayElements(env, sample, in, JNI_ABORT);
    return r;
}

/* G.729: every 10 bytes -> 80 samples; callers pass (data, its length, payload type). */
JNIEXPORT jbyteArray JNICALL FN(decode)(JNIEnv *env, jclass c, jbyteArray data, jint offset, jint len)
{
    int frames = (*env)->GetArrayLength(env, data) / 10, i, j;
    jbyteArray r = (*env)->NewByteArray(env, frames * 160);
    jbyte *in = (*env)->GetByteArrayElements(env, data, NULL);
    int16_t pcm[80];
    jbyte out[160];
    FN(initCodec)(env, c, NULL);
    for (i = 0; i < frames; i++) {
        bcg729Decoder(g729dec, (const uint8_t *) in + i * 10, 10, 0, 0, 0, pcm);
        for (j = 0; j < 80; j++) PUT(out, j, pcm[j]);
        (*env)->SetByteArrayRegion(env, r, i * 160, 160, out);
    }
    (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
    return r;
}

JNIEXPORT void JNICALL FN(initGSMCodec)(JNIEnv *env, jclass c)
{
    if (!gsmenc) gsmenc = gsm_create();
    if (!gsmdec) gsmdec = gsm_create();
}

/* GSM 06.10: every 160 samples (320 bytes) -> 33 bytes. */
JNIEXPORT jbyteArray JNICALL FN(encodeGSM)(JNIEnv *env, jclass c, jbyteArray sample)
{
    int frames = (*env)->GetArrayLength(env, sample) / 320, i, j;
    jbyteArray r = (*env)->NewByteArray(env, frames * 33);
    jbyte *in = (*env)->GetByteArrayElements(env, sample, NULL);
    gsm_signal pcm[160];
    gsm_byte out[33];
    FN(initGSMCodec)(env, c);
    for (i = 0; i < frames; i++) {
        for (j = 0; j < 160; j++) pcm[j] = SAMPLE(in + i * 320, j);
        gsm_encode(gsmenc, pcm, out);
        (*env)->SetByteArrayRegion(env, r, i * 33, 33, (const jbyte *) out);
    }
    (*env)->ReleaseByteArrayElements(env, sample, in, JNI_ABORT);
    return r;
}

/* GSM 06.10: every 33 of the first len bytes -> 160 samples. */
JNIEXPORT jbyteArray JNICALL FN(decodeGSM)(JNIEnv *env, jclass c, jbyteArray data, jint len)
{
    int size = (*env)->GetArrayLength(env, data), frames, i, j;
    jbyteArray r;
    jbyte *in, out[320];
    gsm_signal pcm[160];
    frames = (len < size ? len : size) / 33;
    r = (*env)->NewByteArray(env, frames > 0 ? frames * 320 : 0);
    in = (*env)->GetByteArrayElements(env, data, NULL);
    FN(initGSMCodec)(env, c);
    for (i = 0; i < frames; i++) {
        gsm_decode(gsmdec, (gsm_byte *) in + i * 33, pcm);
        for (j = 0; j < 160; j++) PUT(out, j, pcm[j]);
        (*env)->SetByteArrayRegion(env, r, i * 320, 320, out);
    }
    (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
    return r;
}

/* G.711 mu-law: two code bytes per short (first in the low byte), as AudioCodec packs them. */
JNIEXPORT jshortArray JNICALL FN(encodeg711)(JNIEnv *env, jclass c, jshortArray sample, jint len)
{
    int n = (*env)->GetArrayLength(env, sample), i;
    jshortArray r = (*env)->NewShortArray(env, (n + 1) / 2);
    jshort *in = (*env)->GetShortArrayElements(env, sample, NULL);
    jshort *out = calloc((n + 1) / 2 + 1, sizeof(jshort));
    for (i = 0; i < n; i++)
        out[i / 2] |= (jshort) (mulaw(in[i]) << (i % 2 ? 8 : 0));
    (*env)->SetShortArrayRegion(env, r, 0, (n + 1) / 2, out);
    (*env)->ReleaseShortArrayElements(env, sample, in, JNI_ABORT);
    free(out);
    return r;
}

/* G.711 mu-law: every short of sample (two code bytes) -> two samples; callers pass
 * (codes, their count, 1). */
JNIEXPORT jshortArray JNICALL FN(decodeg711)(JNIEnv *env, jclass c, jshortArray sample, jint offset, jint len)
{
    int n = (*env)->GetArrayLength(env, sample), i;
    jshortArray r = (*env)->NewShortArray(env, n * 2);
    jshort *in = (*env)->GetShortArrayElements(env, sample, NULL);
    jshort *out = malloc((n * 2 + 1) * sizeof(jshort));
    for (i = 0; i < n * 2; i++)
        out[i] = linear((unsigned char) (in[i / 2] >> (i % 2 ? 8 : 0)));
    (*env)->SetShortArrayRegion(env, r, 0, n * 2, out);
    (*env)->ReleaseShortArrayElements(env, sample, in, JNI_ABORT);
    free(out);
    return r;
}

/* The stand-in has the 30 ms mode only: returns its frame size in bytes, -1 otherwise. */
JNIEXPORT jint JNICALL FN(initilbc)(JNIEnv *env, jclass c, jint pcklen)
{
    ilbcReady = pcklen == 30;
    return ilbcReady ? ILBC_BYTES : -1;
}

/* Every 480 bytes of samples[in_offset..+len] -> 50 bytes at result[r_offset];
 * returns the bytes written, -1 on a bad range. */
JNIEXPORT jint JNICALL FN(encodeilbc)(JNIEnv *env, jobject o, jbyteArray samples, jint in_offset,
        jint len, jbyteArray result, jint r_offset)
{
    int frames = len / (2 * ILBC_SAMPLES), i, j, k, sum;
    jbyte in[2 * ILBC_SAMPLES], out[ILBC_BYTES];
    if (!ilbcReady)
        return -1;
    for (i = 0; i < frames; i++) {
        (*env)->GetByteArrayRegion(env, samples, in_offset + i * sizeof in, sizeof in, in);
        if ((*env)->ExceptionCheck(env))
            return -1;
        memset(out, 0, sizeof out);
        for (j = 0; j < ILBC_SAMPLES / ILBC_STEP; j++) {
            for (sum = 0, k = 0; k < ILBC_STEP; k++) sum += SAMPLE(in, j * ILBC_STEP + k);
            out[j] = (jbyte) ~mulaw(sum / ILBC_STEP);
        }
        (*env)->SetByteArrayRegion(env, result, r_offset + i * ILBC_BYTES, ILBC_BYTES, out);
        if ((*env)->ExceptionCheck(env))
            return -1;
    }
    return frames * ILBC_BYTES;
}

/* Every 50 bytes of data[in_offset..+len] -> 480 bytes at result[r_offset]. */
JNIEXPORT jint JNICALL FN(decodeilbc)(JNIEnv *env, jobject o, jbyteArray data, jint in_offset,
        jint len, jbyteArray result, jint r_offset)
{
    int frames = len / ILBC_BYTES, i, j;
    jbyte in[ILBC_BYTES], out[2 * ILBC_SAMPLES];
    short v;
    if (!ilbcReady)
        return -1;
    for (i = 0; i < frames; i++) {
        (*env)->GetByteArrayRegion(env, data, in_offset + i * ILBC_BYTES, ILBC_BYTES, in);
        if ((*env)->ExceptionCheck(env))
            return -1;
        for (j = 0; j < ILBC_SAMPLES; j++) {
            v = linear((unsigned char) ~in[j / ILBC_STEP]);
            PUT(out, j, v);
        }
        (*env)->SetByteArrayRegion(env, result, r_offset + i * sizeof out, sizeof out, out);
        if ((*env)->ExceptionCheck(env))
            return -1;
    }
    return frames * 2 * ILBC_SAMPLES;
}

/* Echo canceller: frames of frame samples at rate, a tail of filter samples. */
JNIEXPORT void JNICALL FN(open)(JNIEnv *env, jobject o, jint rate, jint frame, jint filter)
{
    if (echo)
        speex_echo_state_destroy(echo);
    echo = speex_echo_state_init(frame, filter);
    echoFrame = frame;
    speex_echo_ctl(echo, SPEEX_ECHO_SET_SAMPLING_RATE, &rate);
}

/* mic with the echo of speaker removed; mic as it is when not open or short of a frame. */
JNIEXPORT jshortArray JNICALL FN(process)(JNIEnv *env, jobject o, jshortArray mic, jshortArray speaker,
        jint position)
{
    int n = (*env)->GetArrayLength(env, mic);
    jshortArray r;
    jshort *m, *s, *out;
    if (!echo || n < echoFrame || (*env)->GetArrayLength(env, speaker) < echoFrame) {
        r = (*env)->NewShortArray(env, n);
        m = (*env)->GetShortArrayElements(env, mic, NULL);
        (*env)->SetShortArrayRegion(env, r, 0, n, m);
        (*env)->ReleaseShortArrayElements(env, mic, m, JNI_ABORT);
        return r;
    }
    r = (*env)->NewShortArray(env, echoFrame);
    out = malloc(echoFrame * sizeof(jshort));
    m = (*env)->GetShortArrayElements(env, mic, NULL);
    s = (*env)->GetShortArrayElements(env, speaker, NULL);
    speex_echo_cancellation(echo, m, s, out);
    (*env)->ReleaseShortArrayElements(env, speaker, s, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, mic, m, JNI_ABORT);
    (*env)->SetShortArrayRegion(env, r, 0, echoFrame, out);
    free(out);
    return r;
}
