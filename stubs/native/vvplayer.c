/*
 * Stand-in for the maker's native video player (libvvplayer.so), which can't be had: a player is a
 * renderer and a device. It implements every native method of FFmpegPlayer and CodecTester so that
 * the SDK's own Java runs here. It fetches media over plain HTTP (a socket), reads HLS playlists
 * and MP4 durations, runs a clock on a native thread that reports time updates, fetches HLS
 * segments as the clock enters them and reports their figures and their ID3 TXXX timed metadata,
 * and reloads a live playlist at its end, reporting a stall until it grows. It decodes and draws
 * nothing.
 */
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <unistd.h>

#define MAX_PLAYERS 256
#define TICK_MS 150

typedef struct {
    char *url;
    double start, duration; /* seconds */
} segment_t;

typedef struct {
    char *url;
    int height; /* 0: no video */
} variant_t;

typedef struct {
    jobject self;
    pthread_t thread;
    pthread_mutex_t lock;
    pthread_cond_t cond;
    int quit, loaded, playing, finished, buffering, autoplay, looping, live, stalled;
    char *playlist_url;
    double rate;
    long long current_us, duration_us;
    segment_t *segments;
    int n_segments, fetched_until; /* fetched_until: segments fetched */
    variant_t *variants;
    int n_variants, current_variant, max_variant;
    double latency_ms, bitrate, load_time;
} player_t;

static JavaVM *vm;
static jfieldID f_native;
static jmethodID m_update_time, m_buffering, m_prepared, m_seek_complete, m_transcode, m_ts_downloaded,
    m_qos, m_set_streams, m_map_init, m_map_put, m_info_init, m_metadata, m_stalled, m_not_stalled;
static jclass c_map, c_info, c_not_playing;
static player_t *players[MAX_PLAYERS];
static pthread_mutex_t players_lock = PTHREAD_MUTEX_INITIALIZER;

#define BE32(q) (((unsigned long long) (q)[0] << 24) | ((q)[1] << 16) | ((q)[2] << 8) | (q)[3])
#define SYNCSAFE(q) (((size_t) (q)[0] << 21) | ((q)[1] << 14) | ((q)[2] << 7) | (q)[3])

/* ---------- HTTP over a socket ---------- */

typedef struct {
    int status;
    char *body;
    size_t length;
    double ms, latency_ms;
} response_t;

static double now_ms(void) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return tv.tv_sec * 1000.0 + tv.tv_usec / 1000.0;
}

/* GET url (http only); 0 on an answer (any status), -1 when there was none. */
static int http_get(const char *url, response_t *r) {
    char host[256], port[8] = "80", path[2048] = "/";
    const char *p, *slash, *colon;
    struct addrinfo hints, *ai;
    size_t cap = 65536;
    int fd;
    double begin = now_ms();

    memset(r, 0, sizeof(*r));
    if (strncmp(url, "http://", 7) != 0)
        return -1;
    p = url + 7;
    slash = strchr(p, '/');
    if (!slash)
        slash = p + strlen(p);
    colon = memchr(p, ':', slash - p);
    if ((colon ? colon : slash) - p >= (long) sizeof(host))
        return -1;
    snprintf(host, sizeof(host), "%.*s", (int) ((colon ? colon : slash) - p), p);
    if (colon)
        snprintf(port, sizeof(port), "%.*s", (int) (slash - colon - 1), colon + 1);
    if (*slash)
        snprintf(path, sizeof(path), "%s", slash);

    memset(&hints, 0, sizeof(hints));
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &ai) != 0)
        return -1;
    fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
    if (fd < 0 || connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) {
        if (fd >= 0)
            close(fd);
        freeaddrinfo(ai);
        return -1;
    }
    freeaddrinfo(ai);
    dprintf(fd, "GET %s HTTP/1.0\r\nHost: %s:%s\r\nConnection: close\r\n\r\n", path, host, port);

    char *buf = malloc(cap);
    size_t len = 0;
    ssize_t n;
    while ((n = read(fd, buf + len, cap - len - 1)) > 0) {
        if (r->latency_ms == 0)
            r->latency_ms = now_ms() - begin;
        len += n;
        if (len + 1 >= cap)
            buf = realloc(buf, cap *= 2);
    }
    close(fd);
    buf[len] = 0;
    r->ms = now_ms() - begin;

    char *headers_end = strstr(buf, "\r\n\r\n");
    if (len < 12 || strncmp(buf, "HTTP/", 5) != 0 || !headers_end) {
        free(buf);
        return -1;
    }
    r->status = atoi(strchr(buf, ' ') + 1);
    r->length = len - (headers_end + 4 - buf);
    r->body = malloc(r->length + 1);
    memcpy(r->body, headers_end + 4, r->length + 1);
    free(buf);
    return 0;
}

/* base's folder joined with a playlist reference */
static char *resolve_url(const char *base, const char *ref) {
    if (strncmp(ref, "http://", 7) == 0 || strncmp(ref, "https://", 8) == 0)
        return strdup(ref);
    const char *host_end = strchr(base + 7, '/');
    const char *cut = ref[0] == '/' ? (host_end ? host_end : base + strlen(base)) : strrchr(base, '/') + 1;
    if (ref[0] != '/' && cut <= base + 7)
        cut = base + strlen(base);
    char *out = malloc((cut - base) + strlen(ref) + 2);
    sprintf(out, "%.*s%s%s", (int) (cut - base), base, (ref[0] != '/' && cut[-1] != '/') ? "/" : "", ref);
    return out;
}

/* ---------- media ---------- */

static void free_segments(player_t *pl) {
    for (int i = 0; i < pl->n_segments; i++)
        free(pl->segments[i].url);
    free(pl->segments);
    pl->segments = NULL;
    pl->n_segments = pl->fetched_until = 0;
}

static void free_media(player_t *pl) {
    free_segments(pl);
    free(pl->playlist_url);
    pl->playlist_url = NULL;
    for (int i = 0; i < pl->n_variants; i++)
        free(pl->variants[i].url);
    free(pl->variants);
    pl->variants = NULL;
    pl->n_variants = 0;
}

/* Reads a media playlist into pl's segments; 0 on success. */
static int parse_media_playlist(player_t *pl, const char *url, char *text) {
    double total = 0, extinf = -1;
    int cap = 16;
    free_segments(pl);
    if (pl->playlist_url != url) {
        free(pl->playlist_url);
        pl->playlist_url = strdup(url);
    }
    pl->segments = malloc(cap * sizeof(segment_t));
    pl->live = strstr(text, "#EXT-X-ENDLIST") == NULL;
    for (char *line = strtok(text, "\r\n"); line; line = strtok(NULL, "\r\n")) {
        if (strncmp(line, "#EXTINF:", 8) == 0)
            extinf = atof(line + 8);
        else if (line[0] != '#' && line[0] && extinf >= 0) {
            if (pl->n_segments == cap)
                pl->segments = realloc(pl->segments, (cap *= 2) * sizeof(segment_t));
            pl->segments[pl->n_segments++] = (segment_t) { resolve_url(url, line), total, extinf };
            total += extinf;
            extinf = -1;
        }
    }
    pl->duration_us = (long long) (total * 1000000.0);
    return pl->n_segments > 0 ? 0 : -1;
}

static int load_variant(player_t *pl, int index) {
    response_t r;
    if (http_get(pl->variants[index].url, &r) != 0)
        return -1;
    int result = r.status == 200 ? parse_media_playlist(pl, pl->variants[index].url, r.body) : -1;
    free(r.body);
    if (result == 0)
        pl->current_variant = index;
    return result;
}

/* The duration of an MP4 from its mvhd box; -1 when there is none. */
static long long mp4_duration_us(const unsigned char *b, size_t len) {
    for (size_t i = 4; i + 32 < len; i++) {
        if (memcmp(b + i, "mvhd", 4) != 0)
            continue;
        const unsigned char *v = b + i + 4;
        unsigned long long scale, dur;
        if (v[0] == 1) {
            scale = BE32(v + 20);
            dur = (BE32(v + 24) << 32) | BE32(v + 28);
        } else {
            scale = BE32(v + 12);
            dur = BE32(v + 16);
        }
        return scale ? (long long) (dur * 1000000.0 / scale) : -1;
    }
    return -1;
}

/* ---------- JNI helpers ---------- */

static JNIEnv *env_for_thread(void) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK)
        (*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL);
    return env;
}

static void clear_exception(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static player_t *player_of(JNIEnv *env, jobject self) {
    int handle = (*env)->GetIntField(env, self, f_native);
    return handle > 0 && handle <= MAX_PLAYERS ? players[handle - 1] : NULL;
}

static void put(JNIEnv *env, jobject map, const char *key, const char *value) {
    jstring k = (*env)->NewStringUTF(env, key), v = (*env)->NewStringUTF(env, value);
    (*env)->CallObjectMethod(env, map, m_map_put, k, v);
    (*env)->DeleteLocalRef(env, k);
    (*env)->DeleteLocalRef(env, v);
}

static void report_streams(JNIEnv *env, player_t *pl) {
    jobjectArray infos = (*env)->NewObjectArray(env, pl->n_variants, c_info, NULL);
    for (int i = 0; i < pl->n_variants; i++) {
        char quality[16];
        jobject map = (*env)->NewObject(env, c_map, m_map_init);
        if (pl->variants[i].height > 0)
            snprintf(quality, sizeof(quality), "%dp", pl->variants[i].height);
        else
            strcpy(quality, "AUDIO");
        put(env, map, "quality", quality);
        jobject info = (*env)->NewObject(env, c_info, m_info_init, i, map);
        (*env)->SetObjectArrayElement(env, infos, i, info);
        (*env)->DeleteLocalRef(env, info);
        (*env)->DeleteLocalRef(env, map);
    }
    (*env)->CallVoidMethod(env, pl->self, m_set_streams, infos);
    clear_exception(env);
}

/* Hands the text of each ID3 TXXX frame in a segment to onMetadata (clock thread). */
static void report_metadata(JNIEnv *env, player_t *pl, const unsigned char *b, size_t len) {
    for (size_t i = 0; i + 10 <= len; i++) {
        if (memcmp(b + i, "ID3", 3) != 0 || b[i + 3] < 3 || b[i + 3] > 4)
            continue;
        size_t end = i + 10 + SYNCSAFE(b + i + 6), f = i + 10;
        if (end > len)
            return;
        while (f + 10 <= end) {
            size_t size = b[i + 3] == 4 ? SYNCSAFE(b + f + 4) : BE32(b + f + 4);
            const unsigned char *data = b + f + 11, *stop = b + f + 10 + size; /* past the encoding byte */
            if (size < 2 || stop > b + end)
                break;
            const unsigned char *value = memcmp(b + f, "TXXX", 4) == 0 ? memchr(data, 0, stop - data) : NULL;
            if (value) {
                char *text = strndup((const char *) value + 1, stop - value - 1);
                jstring jtext = (*env)->NewStringUTF(env, text);
                (*env)->CallVoidMethod(env, pl->self, m_metadata, jtext);
                clear_exception(env);
                (*env)->DeleteLocalRef(env, jtext);
                free(text);
            }
            f += 10 + size;
        }
        i = end - 1;
    }
}

/* Reloads a live playlist; 1 when it has more segments than before (clock thread, unlocked). */
static int reload_live_playlist(player_t *pl) {
    response_t r;
    pthread_mutex_lock(&pl->lock);
    char *url = strdup(pl->playlist_url);
    pthread_mutex_unlock(&pl->lock);
    int grew = 0;
    if (http_get(url, &r) == 0) {
        pthread_mutex_lock(&pl->lock);
        int before = pl->n_segments, fetched = pl->fetched_until;
        if (r.status == 200 && parse_media_playlist(pl, url, r.body) == 0) {
            grew = pl->n_segments > before;
            pl->fetched_until = fetched < pl->n_segments ? fetched : pl->n_segments;
        }
        pthread_mutex_unlock(&pl->lock);
        free(r.body);
    }
    free(url);
    return grew;
}

/* Fetches the segment the clock has entered and reports its figures (clock thread). */
static void fetch_segment(JNIEnv *env, player_t *pl, int index) {
    response_t r;
    pthread_mutex_lock(&pl->lock);
    char *url = strdup(pl->segments[index].url);
    double end = pl->segments[index].start + pl->segments[index].duration;
    pthread_mutex_unlock(&pl->lock);
    int ok = http_get(url, &r) == 0;
    pthread_mutex_lock(&pl->lock);
    pl->fetched_until = index + 1;
    if (ok) {
        pl->latency_ms = r.latency_ms;
        pl->bitrate = r.ms > 0 ? r.length * 8 * 1000.0 / r.ms : 0;
    }
    pthread_mutex_unlock(&pl->lock);

    jstring jurl = (*env)->NewStringUTF(env, url);
    (*env)->CallVoidMethod(env, pl->self, m_ts_downloaded, jurl, (jint) r.length, (jint) r.ms, (jint) r.latency_ms,
                           index, pl->current_variant, ok ? r.status : 0);
    clear_exception(env);
    (*env)->DeleteLocalRef(env, jurl);

    char value[64];
    jobject map = (*env)->NewObject(env, c_map, m_map_init);
    snprintf(value, sizeof(value), "%d", pl->current_variant);
    put(env, map, "curr_transcode", value);
    snprintf(value, sizeof(value), "%f", pl->latency_ms / 1000.0);
    put(env, map, "latency", value);
    snprintf(value, sizeof(value), "%f", pl->bitrate);
    put(env, map, "bitrate", value);
    put(env, map, "fps", pl->variants && pl->variants[pl->current_variant].height == 0 ? "0" : "30");
    put(env, map, "sample_rate", "44.1");
    snprintf(value, sizeof(value), "%f", end - pl->current_us / 1000000.0);
    put(env, map, "buffer_duration", value);
    snprintf(value, sizeof(value), "%f", pl->load_time / 1000.0);
    put(env, map, "load_time", value);
    (*env)->CallVoidMethod(env, pl->self, m_qos, map);
    clear_exception(env);
    (*env)->DeleteLocalRef(env, map);
    if (ok) {
        report_metadata(env, pl, (unsigned char *) r.body, r.length);
        free(r.body);
    }
    free(url);
}

static void *clock_thread(void *arg) {
    player_t *pl = arg;
    JNIEnv *env = env_for_thread();
    double last = now_ms(), last_reload = 0;
    pthread_mutex_lock(&pl->lock);
    while (!pl->quit) {
        if (!pl->playing) {
            pthread_cond_wait(&pl->cond, &pl->lock);
            last = now_ms();
            continue;
        }
        pthread_mutex_unlock(&pl->lock);
        usleep(TICK_MS * 1000);
        pthread_mutex_lock(&pl->lock);
        if (pl->quit || !pl->playing)
            continue;
        double t = now_ms();
        pl->current_us += (long long) ((t - last) * 1000.0 * pl->rate);
        last = t;
        int stall = 0;
        if (pl->live && pl->current_us >= pl->duration_us) {
            /* a live stream holds at its end, reloading its playlist each second until it grows */
            pl->current_us = pl->duration_us;
            if (t - last_reload >= 1000) {
                last_reload = t;
                pthread_mutex_unlock(&pl->lock);
                int grew = reload_live_playlist(pl);
                pthread_mutex_lock(&pl->lock);
                if (!grew && !pl->stalled)
                    stall = pl->stalled = 1;
                else if (grew && pl->stalled) {
                    pl->stalled = 0;
                    stall = -1;
                }
            }
        }
        if (!pl->live && pl->current_us >= pl->duration_us) {
            if (pl->looping) {
                pl->current_us = 0;
                pl->fetched_until = 0;
            } else {
                pl->current_us = pl->duration_us;
                pl->playing = 0;
                pl->finished = 1;
            }
        }
        int segment = -1;
        for (int i = pl->fetched_until; i < pl->n_segments; i++) {
            if (pl->segments[i].start * 1000000.0 <= pl->current_us) {
                segment = i;
                pl->fetched_until = i + 1;
            }
        }
        long long current = pl->current_us, duration = pl->duration_us;
        int finished = pl->finished;
        pthread_mutex_unlock(&pl->lock);
        if (stall) {
            (*env)->CallVoidMethod(env, pl->self, stall > 0 ? m_stalled : m_not_stalled);
            clear_exception(env);
        }
        if (segment >= 0 && !finished)
            fetch_segment(env, pl, segment);
        (*env)->CallVoidMethod(env, pl->self, m_update_time, (jlong) current, (jlong) duration, (jboolean) finished);
        clear_exception(env);
        pthread_mutex_lock(&pl->lock);
    }
    pthread_mutex_unlock(&pl->lock);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

static void set_playing(player_t *pl, int playing) {
    pthread_mutex_lock(&pl->lock);
    if (playing && pl->finished) {
        pl->current_us = 0;
        pl->finished = 0;
        pl->fetched_until = 0;
    }
    pl->playing = playing;
    pthread_cond_signal(&pl->cond);
    pthread_mutex_unlock(&pl->lock);
}

static int throw_not_playing(JNIEnv *env, player_t *pl) {
    if (pl && pl->loaded)
        return 0;
    (*env)->ThrowNew(env, c_not_playing, "Nothing is loaded");
    return 1;
}

/* ---------- FFmpegPlayer ---------- */

#define PLAYER(name) Java_com_obteto_mobilesdk_ffmpeg_FFmpegPlayer_##name

JNIEXPORT jint JNICALL PLAYER(initNative)(JNIEnv *env, jobject self, jboolean autoPlay, jstring codecPath,
                                          jobjectArray codecTestResults) {
    if (!vm) {
        jclass player = (*env)->GetObjectClass(env, self);
        (*env)->GetJavaVM(env, &vm);
        f_native = (*env)->GetFieldID(env, player, "mNativePlayer", "I");
        m_update_time = (*env)->GetMethodID(env, player, "onUpdateTime", "(JJZ)V");
        m_buffering = (*env)->GetMethodID(env, player, "onBuffering", "(Z)V");
        m_prepared = (*env)->GetMethodID(env, player, "onPrepared", "()V");
        m_seek_complete = (*env)->GetMethodID(env, player, "onSeekComplete", "()V");
        m_transcode = (*env)->GetMethodID(env, player, "onTranscodeChanged", "(I)V");
        m_ts_downloaded = (*env)->GetMethodID(env, player, "onTSFileDownloaded", "(Ljava/lang/String;IIIIII)V");
        m_qos = (*env)->GetMethodID(env, player, "onQosUpdate", "(Ljava/util/Map;)V");
        m_metadata = (*env)->GetMethodID(env, player, "onMetadata", "(Ljava/lang/String;)V");
        m_stalled = (*env)->GetMethodID(env, player, "onStalled", "()V");
        m_not_stalled = (*env)->GetMethodID(env, player, "onNotStalled", "()V");
        m_set_streams = (*env)->GetMethodID(env, player, "setStreamsInfo",
                                            "([Lcom/obteto/mobilesdk/ffmpeg/FFmpegStreamInfo;)V");
        c_map = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/util/HashMap"));
        m_map_init = (*env)->GetMethodID(env, c_map, "<init>", "()V");
        m_map_put = (*env)->GetMethodID(env, c_map, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
        c_info = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/obteto/mobilesdk/ffmpeg/FFmpegStreamInfo"));
        m_info_init = (*env)->GetMethodID(env, c_info, "<init>", "(ILjava/util/Map;)V");
        c_not_playing = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/obteto/mobilesdk/ffmpeg/NotPlayingException"));
        if ((*env)->ExceptionCheck(env))
            return -1;
    }
    player_t *pl = calloc(1, sizeof(player_t));
    pl->self = (*env)->NewGlobalRef(env, self);
    pl->autoplay = autoPlay;
    pl->rate = 1.0;
    pl->max_variant = -1;
    pthread_mutex_init(&pl->lock, NULL);
    pthread_cond_init(&pl->cond, NULL);

    int handle = 0;
    pthread_mutex_lock(&players_lock);
    for (int i = 0; i < MAX_PLAYERS && !handle; i++) {
        if (!players[i]) {
            players[i] = pl;
            handle = i + 1;
        }
    }
    pthread_mutex_unlock(&players_lock);
    if (!handle || pthread_create(&pl->thread, NULL, clock_thread, pl) != 0) {
        (*env)->DeleteGlobalRef(env, pl->self);
        free(pl);
        return -2;
    }
    (*env)->SetIntField(env, self, f_native, handle);
    return 0;
}

JNIEXPORT void JNICALL PLAYER(deallocNative)(JNIEnv *env, jobject self) {
    player_t *pl = player_of(env, self);
    if (!pl)
        return;
    pthread_mutex_lock(&pl->lock);
    pl->quit = 1;
    pthread_cond_signal(&pl->cond);
    pthread_mutex_unlock(&pl->lock);
    pthread_join(pl->thread, NULL);
    pthread_mutex_lock(&players_lock);
    players[(*env)->GetIntField(env, self, f_native) - 1] = NULL;
    pthread_mutex_unlock(&players_lock);
    (*env)->SetIntField(env, self, f_native, 0);
    (*env)->DeleteGlobalRef(env, pl->self);
    free_media(pl);
    free(pl);
}

JNIEXPORT jint JNICALL PLAYER(setDataSourceNative)(JNIEnv *env, jobject self, jstring jurl) {
    player_t *pl = player_of(env, self);
    if (!pl)
        return -1;
    const char *chars = (*env)->GetStringUTFChars(env, jurl, NULL);
    char *url = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, jurl, chars);

    pl->buffering = 1;
    (*env)->CallVoidMethod(env, self, m_buffering, JNI_TRUE);
    response_t r;
    int result = -1;
    double begin = now_ms();
    if (http_get(url, &r) == 0) {
        pthread_mutex_lock(&pl->lock);
        free_media(pl);
        if (r.status != 200) {
            result = -1;
        } else if (strncmp(r.body, "#EXTM3U", 7) == 0 && strstr(r.body, "#EXT-X-STREAM-INF")) {
            int cap = 4, height = -1;
            pl->variants = malloc(cap * sizeof(variant_t));
            for (char *line = strtok(r.body, "\r\n"); line; line = strtok(NULL, "\r\n")) {
                if (strncmp(line, "#EXT-X-STREAM-INF", 17) == 0) {
                    char *res = strstr(line, "RESOLUTION=");
                    height = res && strchr(res, 'x') ? atoi(strchr(res, 'x') + 1) : 0;
                } else if (line[0] != '#' && height >= 0) {
                    if (pl->n_variants == cap)
                        pl->variants = realloc(pl->variants, (cap *= 2) * sizeof(variant_t));
                    pl->variants[pl->n_variants++] = (variant_t) { resolve_url(url, line), height };
                    height = -1;
                }
            }
            result = pl->n_variants > 0 ? load_variant(pl, 0) : -1;
        } else if (strncmp(r.body, "#EXTM3U", 7) == 0) {
            result = parse_media_playlist(pl, url, r.body);
        } else {
            pl->duration_us = mp4_duration_us((unsigned char *) r.body, r.length);
            pl->live = 0;
            result = pl->duration_us >= 0 ? 0 : -2;
        }
        pl->loaded = result == 0;
        pl->current_us = 0;
        pl->finished = 0;
        pl->load_time = now_ms() - begin;
        pthread_mutex_unlock(&pl->lock);
        free(r.body);
    }
    free(url);
    pl->buffering = 0;
    (*env)->CallVoidMethod(env, self, m_buffering, JNI_FALSE);
    if (result == 0) {
        if (pl->n_variants > 0)
            report_streams(env, pl);
        (*env)->CallVoidMethod(env, self, m_prepared);
        clear_exception(env);
        if (pl->autoplay)
            set_playing(pl, 1);
    }
    return result;
}

JNIEXPORT void JNICALL PLAYER(resetNative)(JNIEnv *env, jobject self) {
    player_t *pl = player_of(env, self);
    if (!pl)
        return;
    pthread_mutex_lock(&pl->lock);
    pl->playing = pl->loaded = pl->finished = 0;
    pl->current_us = pl->duration_us = 0;
    free_media(pl);
    pthread_mutex_unlock(&pl->lock);
}

JNIEXPORT void JNICALL PLAYER(pauseNative)(JNIEnv *env, jobject self) {
    player_t *pl = player_of(env, self);
    if (!throw_not_playing(env, pl))
        set_playing(pl, 0);
}

JNIEXPORT void JNICALL PLAYER(resumeNative)(JNIEnv *env, jobject self) {
    player_t *pl = player_of(env, self);
    if (!throw_not_playing(env, pl))
        set_playing(pl, 1);
}

JNIEXPORT void JNICALL PLAYER(seekNative)(JNIEnv *env, jobject self, jlong timeUs) {
    player_t *pl = player_of(env, self);
    if (throw_not_playing(env, pl))
        return;
    pthread_mutex_lock(&pl->lock);
    pl->current_us = timeUs < 0 ? 0 : (!pl->live && timeUs > pl->duration_us ? pl->duration_us : timeUs);
    pl->finished = 0;
    pl->fetched_until = 0;
    for (int i = 0; i < pl->n_segments; i++) {
        if ((pl->segments[i].start + pl->segments[i].duration) * 1000000.0 <= pl->current_us)
            pl->fetched_until = i + 1;
    }
    pthread_mutex_unlock(&pl->lock);
    (*env)->CallVoidMethod(env, self, m_seek_complete);
}

JNIEXPORT jboolean JNICALL PLAYER(playing)(JNIEnv *env, jobject self) {
    player_t *pl = player_of(env, self);
    return pl && pl->playing;
}

JNIEXPORT jstring JNICALL PLAYER(getState)(JNIEnv *env, jobject self) {
    player_t *pl = player_of(env, self);
    const char *state = !pl ? "uninitialized"
                        : pl->buffering ? "buffering"
                        : !pl->loaded ? "uninitialized"
                        : pl->finished ? "reached_end"
                        : pl->playing ? "playing" : "paused";
    return (*env)->NewStringUTF(env, state);
}

JNIEXPORT jlong JNICALL PLAYER(getVideoDurationNative)(JNIEnv *env, jobject self) {
    player_t *pl = player_of(env, self);
    return pl ? pl->duration_us : 0;
}

JNIEXPORT jdouble JNICALL PLAYER(bufferedDuration)(JNIEnv *env, jobject self) {
    player_t *pl = player_of(env, self);
    if (!pl || !pl->loaded)
        return 0;
    pthread_mutex_lock(&pl->lock);
    double end = pl->n_segments == 0 ? pl->duration_us / 1000000.0
                 : pl->fetched_until == 0 ? 0
                 : pl->segments[pl->fetched_until - 1].start + pl->segments[pl->fetched_until - 1].duration;
    double buffered = end - pl->current_us / 1000000.0;
    pthread_mutex_unlock(&pl->lock);
    return buffered > 0 ? buffered : 0;
}

JNIEXPORT jint JNICALL PLAYER(currentStreamIndex)(JNIEnv *env, jobject self) {
    player_t *pl = player_of(env, self);
    return pl && pl->n_variants > 0 ? pl->current_variant : -1;
}

JNIEXPORT jboolean JNICALL PLAYER(switchToStreamIndex)(JNIEnv *env, jobject self, jint index) {
    player_t *pl = player_of(env, self);
    if (!pl || index < 0 || index >= pl->n_variants || (pl->max_variant >= 0 && index > pl->max_variant))
        return JNI_FALSE;
    pthread_mutex_lock(&pl->lock);
    int fetched = pl->fetched_until, result = load_variant(pl, index);
    pl->fetched_until = fetched < pl->n_segments ? fetched : pl->n_segments;
    pthread_mutex_unlock(&pl->lock);
    if (result != 0)
        return JNI_FALSE;
    (*env)->CallVoidMethod(env, self, m_transcode, index);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL PLAYER(setMaxStreamIndexNative)(JNIEnv *env, jobject self, jint maxIndex) {
    player_t *pl = player_of(env, self);
    if (pl)
        pl->max_variant = maxIndex;
}

JNIEXPORT void JNICALL PLAYER(setLooping)(JNIEnv *env, jobject self, jboolean looping) {
    player_t *pl = player_of(env, self);
    if (pl)
        pl->looping = looping;
}

JNIEXPORT void JNICALL PLAYER(setAutoPlay)(JNIEnv *env, jobject self, jboolean autoPlay) {
    player_t *pl = player_of(env, self);
    if (pl)
        pl->autoplay = autoPlay;
}

JNIEXPORT jboolean JNICALL PLAYER(setRate)(JNIEnv *env, jobject self, jdouble rate) {
    player_t *pl = player_of(env, self);
    if (!pl || rate <= 0)
        return JNI_FALSE;
    pl->rate = rate;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL PLAYER(isAudioOnly)(JNIEnv *env, jobject self) {
    player_t *pl = player_of(env, self);
    return pl && pl->n_variants > 0 && pl->variants[pl->current_variant].height == 0;
}

/* There is no screen: these accept and draw nothing. */
JNIEXPORT void JNICALL PLAYER(setDisplayedNative)(JNIEnv *env, jobject self, jboolean displayed) {}
JNIEXPORT void JNICALL PLAYER(renderNative)(JNIEnv *env, jobject self, jobject surface) {}
JNIEXPORT void JNICALL PLAYER(renderFrameStart)(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL PLAYER(renderFrameStop)(JNIEnv *env, jobject self) {}

/* ---------- CodecTester ---------- */

JNIEXPORT void JNICALL Java_com_obteto_mobilesdk_vplayer_CodecTester_testCodecs(JNIEnv *env, jobject self,
                                                                                jstring baseDir) {
    static const char *sizes[] = { "234", "360", "540", "720" };
    const char *dir = (*env)->GetStringUTFChars(env, baseDir, NULL);
    jclass map_class = (*env)->FindClass(env, "java/util/HashMap");
    jmethodID init = (*env)->GetMethodID(env, map_class, "<init>", "()V");
    jmethodID put_method = (*env)->GetMethodID(env, map_class, "put",
                                               "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    jobject result = (*env)->NewObject(env, map_class, init);
    for (int i = 0; i < 4; i++) {
        char path[4096];
        struct stat st;
        /* Volar installs the archive's test-assets/ frames flattened into the library folder */
        snprintf(path, sizeof(path), "%s%sh264-%s.frame", dir,
                 dir[0] && dir[strlen(dir) - 1] == '/' ? "" : "/", sizes[i]);
        jstring k = (*env)->NewStringUTF(env, sizes[i]);
        jstring v = (*env)->NewStringUTF(env, stat(path, &st) == 0 && st.st_size > 0 ? "success" : "failed");
        (*env)->CallObjectMethod(env, result, put_method, k, v);
    }
    (*env)->ReleaseStringUTFChars(env, baseDir, dir);
    jobjectArray results = (*env)->NewObjectArray(env, 1, (*env)->FindClass(env, "java/util/Map"), result);
    jmethodID process = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "processTestResults",
                                            "([Ljava/util/Map;)V");
    (*env)->CallVoidMethod(env, self, process, results);
}
