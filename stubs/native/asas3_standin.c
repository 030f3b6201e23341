/*
 * ASAS3 stand-in: the JNI library libASAS3Bridge.so for com.briterex.asas3.ASAS3Engine.
 *
 * It replaces the maker's speech engine (libASAS3Bridge with libASAS, libiconv and liblame),
 * which can't be had here. The build makes empty libiconv.so, liblame.so and libASAS.so next to
 * it so that ASAS3Engine's static initializer loads.
 *
 * It is no speech recognizer: every answer is computed from the audio by plain energy analysis.
 * - Teacher files (OWV) are taken as raw 16-bit little-endian mono PCM at 22050 Hz
 *   (MyETSetting.FileSampleRate), no header. The learner's samples have the same rate.
 * - Words are runs of voiced 10 ms frames: a frame is voiced when its RMS energy reaches a
 *   threshold between the audio's noise floor (its quietest frames) and its peak. Gaps shorter
 *   than 100 ms are merged, runs shorter than 50 ms are dropped.
 * - The align XML lists those word segments in samples; a grade compares the learner's words
 *   with each possible sentence's (word count, voiced duration, per-word durations).
 * XML uses single quotes only, as it ends up inside a JSON string.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define SAMPLE_RATE 22050
#define FRAME_LEN (SAMPLE_RATE / 100)   /* 10 ms */
#define MERGE_GAP_FRAMES 10             /* gaps under 100 ms join two runs */
#define MIN_WORD_FRAMES 5               /* runs under 50 ms are dropped */
#define MIN_VOICE_RMS 150.0             /* below this nothing counts as voiced */
#ifndef M_PI
#define M_PI 3.14159265358979323846
#endif

typedef struct {
    int start;
    int end;
} Seg;

typedef struct {
    short *samples;
    int n;
    Seg *words;
    int nwords;
    int analyzed;
} Slot;

typedef struct {
    char *s;
    size_t len;
    size_t cap;
} Text;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static Slot *g_slots;
static int g_nslots;
static int *g_cands;
static int g_ncands;
static int g_capcands;
static Seg *g_student;
static int g_nstudent;
static char *g_storagePath;

static void SetField(JNIEnv *env, jobject ctrl, const char *name, int value) {
    jclass cls = (*env)->GetObjectClass(env, ctrl);
    jfieldID fid = (*env)->GetFieldID(env, cls, name, "I");
    (*env)->SetIntField(env, ctrl, fid, value);
    (*env)->DeleteLocalRef(env, cls);
}

static void Append(Text *t, const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    int need = vsnprintf(NULL, 0, fmt, ap);
    va_end(ap);
    if (t->len + need + 1 > t->cap) {
        t->cap = (t->len + need + 1) * 2;
        t->s = realloc(t->s, t->cap);
    }
    va_start(ap, fmt);
    vsnprintf(t->s + t->len, t->cap - t->len, fmt, ap);
    va_end(ap);
    t->len += need;
}

static jbyteArray TextToBytes(JNIEnv *env, Text *t) {
    jbyteArray arr = (*env)->NewByteArray(env, (jsize)t->len);
    (*env)->SetByteArrayRegion(env, arr, 0, (jsize)t->len, (const jbyte *)t->s);
    free(t->s);
    return arr;
}

static int CompareDouble(const void *a, const void *b) {
    double x = *(const double *)a, y = *(const double *)b;
    return (x > y) - (x < y);
}

/* RMS energy of each 10 ms frame; returns the frame count, and the noise floor (10th
 * percentile) and peak through the pointers. */
static int FrameEnergy(const short *s, int n, double **rmsOut, double *floorOut, double *peakOut) {
    int nf = (n + FRAME_LEN - 1) / FRAME_LEN;
    *rmsOut = NULL;
    *floorOut = *peakOut = 0;
    if (nf <= 0) {
        return 0;
    }
    double *rms = malloc(sizeof(double) * nf);
    double *sorted = malloc(sizeof(double) * nf);
    for (int f = 0; f < nf; f++) {
        int a = f * FRAME_LEN;
        int b = a + FRAME_LEN < n ? a + FRAME_LEN : n;
        double sum = 0;
        for (int i = a; i < b; i++) {
            sum += (double)s[i] * s[i];
        }
        rms[f] = sqrt(sum / (b - a));
        sorted[f] = rms[f];
    }
    qsort(sorted, nf, sizeof(double), CompareDouble);
    *floorOut = sorted[nf / 10];
    *peakOut = sorted[nf - 1];
    free(sorted);
    *rmsOut = rms;
    return nf;
}

/* Word segments, in samples, of n samples; returns their count. */
static int Analyse(const short *s, int n, Seg **out) {
    double *rms, noise, peak;
    int nf = FrameEnergy(s, n, &rms, &noise, &peak);
    int nw = 0;
    *out = NULL;
    if (nf == 0) {
        return 0;
    }
    double thr = noise + (peak - noise) / 10;
    if (thr < MIN_VOICE_RMS) {
        thr = MIN_VOICE_RMS;
    }
    Seg *runs = malloc(sizeof(Seg) * (nf / 2 + 1));
    int nr = 0;
    for (int f = 0; f < nf; f++) {
        if (rms[f] < thr) {
            continue;
        }
        if (nr > 0 && f - runs[nr - 1].end - 1 < MERGE_GAP_FRAMES) {
            runs[nr - 1].end = f;
        } else {
            runs[nr].start = f;
            runs[nr].end = f;
            nr++;
        }
    }
    free(rms);
    for (int r = 0; r < nr; r++) {
        if (runs[r].end - runs[r].start + 1 >= MIN_WORD_FRAMES) {
            int end = runs[r].end * FRAME_LEN + FRAME_LEN - 1;
            runs[nw].start = runs[r].start * FRAME_LEN;
            runs[nw].end = end < n ? end : n - 1;
            nw++;
        }
    }
    if (nw == 0) {
        free(runs);
        return 0;
    }
    *out = runs;
    return nw;
}

static int Voiced(const Seg *w, int nw) {
    int sum = 0;
    for (int i = 0; i < nw; i++) {
        sum += w[i].end - w[i].start + 1;
    }
    return sum;
}

static double Ratio(double a, double b) {
    if (a <= 0 || b <= 0) {
        return 0;
    }
    return a < b ? a / b : b / a;
}

/* Score 0..100 of the learner's words against a teacher's; word scores go to wordScores. */
static int Score(const Slot *t, const Seg *l, int nl, int *wordScores) {
    double wordSum = 0;
    for (int i = 0; i < t->nwords; i++) {
        double r = 0;
        if (i < nl) {
            r = Ratio(t->words[i].end - t->words[i].start + 1, l[i].end - l[i].start + 1);
        }
        wordScores[i] = (int)lround(100 * r);
        wordSum += r;
    }
    if (nl == 0 || t->nwords == 0) {
        return 0;
    }
    double count = Ratio(t->nwords, nl);
    double voiced = Ratio(Voiced(t->words, t->nwords), Voiced(l, nl));
    return (int)lround(100 * (0.4 * count + 0.3 * voiced + 0.3 * wordSum / t->nwords));
}

static void FreeSlot(Slot *s) {
    free(s->samples);
    free(s->words);
    memset(s, 0, sizeof(Slot));
}

/* Copies up to n samples of a Java short[]; returns how many. */
static int ReadSamples(JNIEnv *env, jshortArray buf, int n, short **out) {
    int have = buf == NULL ? 0 : (*env)->GetArrayLength(env, buf);
    if (n > have) {
        n = have;
    }
    if (n < 0) {
        n = 0;
    }
    *out = malloc(sizeof(short) * (n > 0 ? n : 1));
    if (n > 0) {
        (*env)->GetShortArrayRegion(env, buf, 0, n, *out);
    }
    return n;
}

static jshortArray ToShortArray(JNIEnv *env, const short *s, int n) {
    jshortArray arr = (*env)->NewShortArray(env, n);
    if (n > 0) {
        (*env)->SetShortArrayRegion(env, arr, 0, n, s);
    }
    return arr;
}

JNIEXPORT jstring JNICALL Java_com_briterex_asas3_ASAS3Engine_ASAS3LibVersion(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "ASAS3 stand-in 1.0");
}

JNIEXPORT jint JNICALL Java_com_briterex_asas3_ASAS3Engine_GetProcessID(JNIEnv *env, jclass cls) {
    return (jint)getpid();
}

JNIEXPORT jint JNICALL Java_com_briterex_asas3_ASAS3Engine_ASASInitialize(JNIEnv *env, jclass cls, jstring path) {
    pthread_mutex_lock(&g_lock);
    free(g_storagePath);
    g_storagePath = NULL;
    if (path != NULL) {
        const char *p = (*env)->GetStringUTFChars(env, path, NULL);
        g_storagePath = malloc(strlen(p) + 1);
        strcpy(g_storagePath, p);
        (*env)->ReleaseStringUTFChars(env, path, p);
    }
    pthread_mutex_unlock(&g_lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_briterex_asas3_ASAS3Engine_ASASLoadModelFile(JNIEnv *env, jclass cls, jstring path, jint type) {
    if (path == NULL) {
        return -1;
    }
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, "rb");
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (f == NULL) {
        return -1;
    }
    fclose(f);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_briterex_asas3_ASAS3Engine_TutorLoadAndAlign(JNIEnv *env, jclass cls, jint idx, jstring path) {
    if (idx < 0) {
        return -1;
    }
    int ret = 0;
    Slot slot = {0};
    FILE *f = NULL;
    if (path != NULL) {
        const char *p = (*env)->GetStringUTFChars(env, path, NULL);
        f = fopen(p, "rb");
        (*env)->ReleaseStringUTFChars(env, path, p);
    }
    long size = -1;
    if (f != NULL && fseek(f, 0, SEEK_END) == 0) {
        size = ftell(f);
        rewind(f);
    }
    if (f == NULL || size < 0) {
        ret = -1;
    } else if (size < 2) {
        ret = -2;
    } else {
        unsigned char *bytes = malloc(size);
        if (fread(bytes, 1, size, f) != (size_t)size) {
            ret = -1;
        } else {
            slot.n = (int)(size / 2);
            slot.samples = malloc(sizeof(short) * slot.n);
            for (int i = 0; i < slot.n; i++) {
                slot.samples[i] = (short)(bytes[2 * i] | (bytes[2 * i + 1] << 8));
            }
            slot.nwords = Analyse(slot.samples, slot.n, &slot.words);
            slot.analyzed = 1;
        }
        free(bytes);
    }
    if (f != NULL) {
        fclose(f);
    }

    /* A failed load leaves the slot empty. */
    pthread_mutex_lock(&g_lock);
    if (idx >= g_nslots) {
        g_slots = realloc(g_slots, sizeof(Slot) * (idx + 1));
        memset(g_slots + g_nslots, 0, sizeof(Slot) * (idx + 1 - g_nslots));
        g_nslots = idx + 1;
    }
    FreeSlot(&g_slots[idx]);
    g_slots[idx] = slot;
    pthread_mutex_unlock(&g_lock);
    return ret;
}

JNIEXPORT jboolean JNICALL Java_com_briterex_asas3_ASAS3Engine_TutorAudioHasAnalyzed(JNIEnv *env, jclass cls, jint idx) {
    pthread_mutex_lock(&g_lock);
    int analyzed = idx >= 0 && idx < g_nslots && g_slots[idx].analyzed;
    pthread_mutex_unlock(&g_lock);
    return analyzed ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jbyteArray JNICALL Java_com_briterex_asas3_ASAS3Engine_TutorGetAlignResult(JNIEnv *env, jclass cls, jobject ctrl, jint idx, jint type) {
    Text t = {0};
    pthread_mutex_lock(&g_lock);
    if (idx >= 0 && idx < g_nslots && g_slots[idx].analyzed) {
        Slot *s = &g_slots[idx];
        Append(&t, "<Sentence SentenceIdx='%d' Samples='%d' Words='%d'>", idx, s->n, s->nwords);
        for (int i = 0; i < s->nwords; i++) {
            Append(&t, "<Word Idx='%d' Start='%d' End='%d' />", i, s->words[i].start, s->words[i].end);
        }
        Append(&t, "</Sentence>");
    }
    pthread_mutex_unlock(&g_lock);
    if (t.s == NULL) {
        SetField(env, ctrl, "nRetVal", -1);
        return NULL;
    }
    SetField(env, ctrl, "nRetVal", 0);
    return TextToBytes(env, &t);
}

JNIEXPORT jint JNICALL Java_com_briterex_asas3_ASAS3Engine_TutorResetAudios(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&g_lock);
    for (int i = 0; i < g_nslots; i++) {
        FreeSlot(&g_slots[i]);
    }
    free(g_slots);
    g_slots = NULL;
    g_nslots = 0;
    pthread_mutex_unlock(&g_lock);
    return 0;
}

JNIEXPORT jshortArray JNICALL Java_com_briterex_asas3_ASAS3Engine_TutorGetAudioSamples(JNIEnv *env, jclass cls, jobject ctrl, jint idx) {
    jshortArray arr = NULL;
    int n = 0;
    pthread_mutex_lock(&g_lock);
    if (idx >= 0 && idx < g_nslots && g_slots[idx].analyzed) {
        n = g_slots[idx].n;
        arr = ToShortArray(env, g_slots[idx].samples, n);
    }
    pthread_mutex_unlock(&g_lock);
    if (arr == NULL) {
        SetField(env, ctrl, "nRetVal", -1);
        return NULL;
    }
    SetField(env, ctrl, "nOutNum", n);
    SetField(env, ctrl, "nRetVal", 0);
    return arr;
}

/* Hands one word's sample range to the controller's nPlayStart/nPlayEnd; -1 when there is no such word. */
static jint SetPlaySegment(JNIEnv *env, jobject ctrl, Seg seg) {
    if (seg.start < 0) {
        return -1;
    }
    SetField(env, ctrl, "nPlayStart", seg.start);
    SetField(env, ctrl, "nPlayEnd", seg.end);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_briterex_asas3_ASAS3Engine_TutorGetWordPositionInUtternace(JNIEnv *env, jclass cls, jobject ctrl, jint idx, jint word) {
    Seg seg = {-1, -1};
    pthread_mutex_lock(&g_lock);
    if (idx >= 0 && idx < g_nslots && word >= 0 && word < g_slots[idx].nwords) {
        seg = g_slots[idx].words[word];
    }
    pthread_mutex_unlock(&g_lock);
    return SetPlaySegment(env, ctrl, seg);
}

JNIEXPORT jint JNICALL Java_com_briterex_asas3_ASAS3Engine_GetMaxPauaseDurationFromTuttor(JNIEnv *env, jclass cls) {
    int maxGap = 0;
    pthread_mutex_lock(&g_lock);
    for (int s = 0; s < g_nslots; s++) {
        for (int i = 1; i < g_slots[s].nwords; i++) {
            int gap = g_slots[s].words[i].start - g_slots[s].words[i - 1].end - 1;
            if (gap > maxGap) {
                maxGap = gap;
            }
        }
    }
    pthread_mutex_unlock(&g_lock);
    return (jint)((long)maxGap * 1000 / SAMPLE_RATE);
}

JNIEXPORT jint JNICALL Java_com_briterex_asas3_ASAS3Engine_StudentResetPossibleSentence(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&g_lock);
    g_ncands = 0;
    pthread_mutex_unlock(&g_lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_briterex_asas3_ASAS3Engine_StudentAddPossibleSentence(JNIEnv *env, jclass cls, jint idx) {
    int ret = -1;
    pthread_mutex_lock(&g_lock);
    if (idx >= 0 && idx < g_nslots && g_slots[idx].analyzed) {
        if (g_ncands == g_capcands) {
            g_capcands = g_capcands * 2 + 4;
            g_cands = realloc(g_cands, sizeof(int) * g_capcands);
        }
        g_cands[g_ncands++] = idx;
        ret = 0;
    }
    pthread_mutex_unlock(&g_lock);
    return ret;
}

JNIEXPORT jbyteArray JNICALL Java_com_briterex_asas3_ASAS3Engine_StudentGrade(JNIEnv *env, jclass cls, jobject ctrl, jshortArray buf, jint len) {
    short *samples;
    Seg *words;
    int n = ReadSamples(env, buf, len, &samples);
    int nwords = Analyse(samples, n, &words);
    free(samples);

    Text t = {0};
    int best = -1;
    pthread_mutex_lock(&g_lock);
    int bestScore = -1;
    int *wordScores = NULL;
    int *bestWordScores = NULL;
    for (int c = 0; c < g_ncands; c++) {
        int idx = g_cands[c];
        if (idx >= g_nslots || !g_slots[idx].analyzed) {
            continue;
        }
        wordScores = realloc(wordScores, sizeof(int) * (g_slots[idx].nwords + 1));
        int score = Score(&g_slots[idx], words, nwords, wordScores);
        if (score > bestScore) {
            int *swap = bestWordScores;
            bestWordScores = wordScores;
            wordScores = swap;
            bestScore = score;
            best = c;
        }
    }
    if (best >= 0) {
        Slot *s = &g_slots[g_cands[best]];
        Append(&t, "<FlashGame APReturn='SCORE' SentenceIdx='%d' Score='%d' Words='%d'>", g_cands[best], bestScore, s->nwords);
        for (int i = 0; i < s->nwords; i++) {
            Append(&t, "<Word Idx='%d' Score='%d' />", i, bestWordScores[i]);
        }
        Append(&t, "</FlashGame>");
        free(g_student);
        g_student = words;
        g_nstudent = nwords;
    } else {
        free(words);
    }
    pthread_mutex_unlock(&g_lock);
    free(wordScores);
    free(bestWordScores);

    if (best < 0) {
        SetField(env, ctrl, "nRetVal", -1);
        return NULL;
    }
    SetField(env, ctrl, "nMatchedIndex", best);
    SetField(env, ctrl, "nRetVal", 0);
    return TextToBytes(env, &t);
}

JNIEXPORT jint JNICALL Java_com_briterex_asas3_ASAS3Engine_StudentGetWordPositionInUtternace(JNIEnv *env, jclass cls, jobject ctrl, jint word) {
    Seg seg = {-1, -1};
    pthread_mutex_lock(&g_lock);
    if (word >= 0 && word < g_nstudent) {
        seg = g_student[word];
    }
    pthread_mutex_unlock(&g_lock);
    return SetPlaySegment(env, ctrl, seg);
}

/* Slows speech to 1.5x its length by overlap-add of Hann-windowed 30 ms frames, read every
 * 10 ms and written every 15 ms, so the pitch stays. */
JNIEXPORT jshortArray JNICALL Java_com_briterex_asas3_ASAS3Engine_AdjustAudioSpeed(JNIEnv *env, jclass cls, jobject ctrl, jshortArray buf, jint count) {
    const int hopIn = FRAME_LEN, hopOut = FRAME_LEN * 3 / 2, win = 2 * hopOut;
    short *in;
    int n = ReadSamples(env, buf, count, &in);
    int outN = n * 3 / 2;
    double *acc = calloc(outN + 1, sizeof(double));
    double *wsum = calloc(outN + 1, sizeof(double));
    for (int k = 0; k * hopOut < outN; k++) {
        for (int j = 0; j < win; j++) {
            int i = k * hopIn + j, o = k * hopOut + j;
            if (i >= n || o >= outN) {
                break;
            }
            double w = 0.5 - 0.5 * cos(2 * M_PI * (j + 0.5) / win);
            acc[o] += w * in[i];
            wsum[o] += w;
        }
    }
    short *out = malloc(sizeof(short) * (outN + 1));
    for (int o = 0; o < outN; o++) {
        double v = wsum[o] > 1e-6 ? acc[o] / wsum[o] : 0;
        out[o] = (short)(v > 32767 ? 32767 : v < -32768 ? -32768 : lround(v));
    }
    free(in);
    free(acc);
    free(wsum);
    jshortArray arr = ToShortArray(env, out, outN);
    free(out);
    SetField(env, ctrl, "nOutNum", outN);
    SetField(env, ctrl, "nRetVal", 0);
    return arr;
}

/* Frames quieter than twice the noise floor (the quietest frames) are turned down to a quarter,
 * when the audio has a clearly louder part. */
JNIEXPORT jshortArray JNICALL Java_com_briterex_asas3_ASAS3Engine_NoiseReduction(JNIEnv *env, jclass cls, jobject ctrl, jshortArray buf, jint len, jint templates) {
    int total = len > 0 ? len : 0;
    short *in;
    int n = ReadSamples(env, buf, total, &in);
    short *out = calloc(total + 1, sizeof(short));
    memcpy(out, in, sizeof(short) * n);
    double *rms, noise, peak;
    int nf = FrameEnergy(in, n, &rms, &noise, &peak);
    double thr = peak >= noise * 4 ? noise * 2 : 0;
    for (int f = 0; f < nf; f++) {
        if (rms[f] < thr) {
            for (int i = f * FRAME_LEN; i < n && i < (f + 1) * FRAME_LEN; i++) {
                out[i] = (short)(in[i] / 4);
            }
        }
    }
    free(rms);
    free(in);
    jshortArray arr = ToShortArray(env, out, total);
    free(out);
    SetField(env, ctrl, "nRetVal", 0);
    return arr;
}
