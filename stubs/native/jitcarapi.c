/*
 * Stand-in for the vendor's IoT security SDK library libjitcarapi (JNA binding:
 * cn.com.talvevo.iot.v2x.JitcarapiLibrary), on OpenSSL. Only the functions that V2XSdkImpl's members
 * called by JitIotLibCaller reach: paths, algorithm, log path, key pair and CSR, p7b import, key/cert
 * status and the TLS client. A key named N is <storage path>/N.key (PKCS#8 PEM), its certificate chain
 * <algorithm path>/N.cer (PEM, device certificate first).
 */
#include <errno.h>
#include <netdb.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>
#include <openssl/bio.h>
#include <openssl/evp.h>
#include <openssl/pem.h>
#include <openssl/pkcs7.h>
#include <openssl/ssl.h>
#include <openssl/x509.h>

enum { T_IOT_PK_RSA = 1, T_IOT_PK_ED25519 = 2 };

static char key_dir[1024] = ".", cert_dir[1024] = ".", log_path[1024];
static int pk_type = T_IOT_PK_ED25519;

typedef struct { SSL_CTX *ctx; SSL *ssl; int fd; } jitiot_tls;

static void jlog(const char *fmt, ...) {
    FILE *f = log_path[0] ? fopen(log_path, "a") : NULL;
    if (!f) return;
    time_t now = time(NULL);
    char ts[32];
    strftime(ts, sizeof ts, "%Y-%m-%d %H:%M:%S", localtime(&now));
    fprintf(f, "%s ", ts);
    va_list ap;
    va_start(ap, fmt);
    vfprintf(f, fmt, ap);
    va_end(ap);
    fputc('\n', f);
    fclose(f);
}

static void path_of(char *out, size_t n, const char *dir, const char *name, const char *ext) {
    snprintf(out, n, "%s/%s%s", dir, name && *name ? name : "device", ext);
}

int jitiot_set_path(const char *storage_path, const char *algorithm_path) {
    snprintf(key_dir, sizeof key_dir, "%s", storage_path);
    snprintf(cert_dir, sizeof cert_dir, "%s", algorithm_path);
    return 0;
}

int jitiot_set_algorithm(int alg) {
    if (alg != T_IOT_PK_RSA && alg != T_IOT_PK_ED25519) return 1;
    pk_type = alg;
    return 0;
}

int jitiot_log_set_path(const char *outputpath) {
    snprintf(log_path, sizeof log_path, "%s", outputpath ? outputpath : "");
    return 0;
}

static EVP_PKEY *load_key(const char *name) {
    char p[1200];
    path_of(p, sizeof p, key_dir, name, ".key");
    FILE *f = fopen(p, "r");
    if (!f) return NULL;
    EVP_PKEY *k = PEM_read_PrivateKey(f, NULL, NULL, NULL);
    fclose(f);
    return k;
}

int jitiot_gen_keypair(const char *key_name) {
    EVP_PKEY *k = pk_type == T_IOT_PK_RSA ? EVP_PKEY_Q_keygen(NULL, NULL, "RSA", (size_t) 2048)
                                          : EVP_PKEY_Q_keygen(NULL, NULL, "ED25519");
    if (!k) return 1;
    char p[1200];
    path_of(p, sizeof p, key_dir, key_name, ".key");
    FILE *f = fopen(p, "w");
    int ok = f && PEM_write_PrivateKey(f, k, NULL, NULL, 0, NULL, NULL);
    if (f) fclose(f);
    EVP_PKEY_free(k);
    jlog("gen_keypair %s: %s", p, ok ? "ok" : "failed");
    return ok ? 0 : 2;
}

/* A new key pair under the name given last (alg in the binding), and its PEM CSR for the subject
 * ("/CN=..." form) signed with it. */
int jitiot_gen_csr(char *out, size_t *csr_length, size_t bufsize, const char *subject, const char *alg) {
    int code = jitiot_gen_keypair(alg);
    if (code) return code;
    EVP_PKEY *k = load_key(alg);
    X509_REQ *req = X509_REQ_new();
    X509_NAME *nm = X509_NAME_new();
    code = 3;
    char buf[512];
    snprintf(buf, sizeof buf, "%s", subject ? subject : "");
    for (char *tok = strtok(buf, "/"); tok; tok = strtok(NULL, "/")) {
        char *eq = strchr(tok, '=');
        if (!eq) goto done;
        *eq = 0;
        if (!X509_NAME_add_entry_by_txt(nm, tok, MBSTRING_UTF8, (unsigned char *) eq + 1, -1, -1, 0)) goto done;
    }
    code = 4;
    if (!k || !X509_REQ_set_subject_name(req, nm) || !X509_REQ_set_pubkey(req, k)
        || !X509_REQ_sign(req, k, pk_type == T_IOT_PK_RSA ? EVP_sha256() : NULL)) goto done;
    BIO *b = BIO_new(BIO_s_mem());
    PEM_write_bio_X509_REQ(b, req);
    char *pem;
    long n = BIO_get_mem_data(b, &pem);
    code = (size_t) n + 1 > bufsize ? 5 : 0;
    if (!code) {
        memcpy(out, pem, n);
        out[n] = 0;
        *csr_length = n;
    }
    BIO_free(b);
done:
    jlog("gen_csr %s: %d", subject, code);
    X509_NAME_free(nm);
    X509_REQ_free(req);
    EVP_PKEY_free(k);
    return code;
}

/* data: a base64 PKCS#7 certificate bundle; the certificate of key `filename` and the rest of the
 * chain are stored as that name's certificate. */
int jitiot_p7b_import(const unsigned char *data, size_t dlen, const char *filename) {
    BIO *b64 = BIO_new(BIO_f_base64());
    BIO *mem = BIO_new_mem_buf(data, (int) dlen);
    BIO_push(b64, mem);
    PKCS7 *p7 = d2i_PKCS7_bio(b64, NULL);
    BIO_free_all(b64);
    int code = 1;
    EVP_PKEY *k = load_key(filename);
    STACK_OF(X509) *certs = p7 && PKCS7_type_is_signed(p7) ? p7->d.sign->cert : NULL;
    X509 *leaf = NULL;
    for (int i = 0; certs && k && i < sk_X509_num(certs); i++)
        if (X509_check_private_key(sk_X509_value(certs, i), k)) leaf = sk_X509_value(certs, i);
    if (!certs) code = 1;
    else if (!k) code = 2;
    else if (!leaf) code = 3;
    else {
        char p[1200];
        path_of(p, sizeof p, cert_dir, filename, ".cer");
        FILE *f = fopen(p, "w");
        code = f && PEM_write_X509(f, leaf) ? 0 : 4;
        for (int i = 0; !code && i < sk_X509_num(certs); i++)
            if (sk_X509_value(certs, i) != leaf) PEM_write_X509(f, sk_X509_value(certs, i));
        if (f) fclose(f);
    }
    jlog("p7b_import %s: %d", filename, code);
    EVP_PKEY_free(k);
    PKCS7_free(p7);
    return code;
}

/* 0: no key, no cert; 1: key only; 2: cert only; 3: both */
int jitiot_get_key_cert_status(int *out, const char *name) {
    char p[1200];
    path_of(p, sizeof p, key_dir, name, ".key");
    int st = access(p, R_OK) == 0 ? 1 : 0;
    path_of(p, sizeof p, cert_dir, name, ".cer");
    *out = st | (access(p, R_OK) == 0 ? 2 : 0);
    return 0;
}

int jitiot_tls_free(jitiot_tls *t) {
    if (!t) return 1;
    if (t->ssl) {
        SSL_shutdown(t->ssl);
        SSL_free(t->ssl);
    }
    SSL_CTX_free(t->ctx);
    if (t->fd >= 0) close(t->fd);
    free(t);
    return 0;
}

/* TLS to server:port within timeout seconds, the server verified against the CA file and, when given,
 * its subject ("/CN=..." form) compared with server_subject. */
int jitiot_tls_connect_ex(jitiot_tls **ctx, size_t *fd, const char *server, int port, const char *ca_path,
                          int timeout, const char *server_subject) {
    char svc[16];
    struct addrinfo hints = {0}, *ai;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(svc, sizeof svc, "%d", port);
    if (getaddrinfo(server, svc, &hints, &ai)) return 1;
    jitiot_tls *t = calloc(1, sizeof *t);
    t->fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
    struct timeval tv = {timeout, 0};
    setsockopt(t->fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
    setsockopt(t->fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
    int code = connect(t->fd, ai->ai_addr, ai->ai_addrlen) ? 2 : 0;
    freeaddrinfo(ai);
    if (!code) {
        t->ctx = SSL_CTX_new(TLS_client_method());
        SSL_CTX_set_verify(t->ctx, SSL_VERIFY_PEER, NULL);
        code = ca_path && SSL_CTX_load_verify_locations(t->ctx, ca_path, NULL) ? 0 : 3;
    }
    if (!code) {
        t->ssl = SSL_new(t->ctx);
        SSL_set_fd(t->ssl, t->fd);
        code = SSL_connect(t->ssl) == 1 ? 0 : 4;
    }
    if (!code && server_subject) {
        X509 *peer = SSL_get1_peer_certificate(t->ssl);
        char name[512] = "";
        if (peer) X509_NAME_oneline(X509_get_subject_name(peer), name, sizeof name);
        code = strcmp(name, server_subject) ? 5 : 0;
        X509_free(peer);
    }
    jlog("tls_connect %s:%d: %d", server, port, code);
    if (code) {
        jitiot_tls_free(t);
        return code;
    }
    *ctx = t;
    *fd = (size_t) t->fd;
    return 0;
}

int jitiot_tls_write(jitiot_tls *t, size_t *len, const void *buffer, size_t bufsize) {
    return t && SSL_write_ex(t->ssl, buffer, bufsize, len) == 1 ? 0 : 6;
}

int jitiot_tls_read(jitiot_tls *t, void *buffer, size_t *len, size_t bufsize) {
    return t && SSL_read_ex(t->ssl, buffer, bufsize, len) == 1 ? 0 : 7;
}
