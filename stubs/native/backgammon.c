/*
 * Stand-in for the native backgammon engine (libbackgammon.so) that
 * com.ixredex.game.backgammon.exjni.AIController binds to. It is a plain heuristic player, not
 * the original engine:
 *  - getMoveIndices enumerates the legal plays for a roll (bar first, four steps on a double, both
 *    dice when possible, else the larger die, bearing off only with every checker home), scores
 *    each final position with a simple evaluation (pips, blots and their shots, points made, prime,
 *    checkers borne off, gammon chances while backgammons are on), optionally looks one roll ahead
 *    (ply >= 1), adds the given noise and hands the best plays back through convertMove.
 *  - getSimulatedPointVectorsForBoard gives the tutor the best plays (no noise) through convertMove2,
 *    recording each final position.
 *  - offerCube / acceptCube decide from the same evaluation turned into a winning chance.
 * Steps are ordered so that Board's checks accept them one by one as the game layer plays them
 * (lastChecker) and as Board.simulateMoves replays them for the tutor (tutorOrder).
 * Board array: int[28], 0..23 points in green's numbering, green negative, red positive; 24/25 the
 * green/red bar, 26/27 green/red borne off. Steps go out 1-based in the mover's numbering, bar 25,
 * off 0.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

enum { S_NO_DOUBLE = 1, S_DOUBLE, S_RE_DOUBLE, S_TO_GOOD, S_ACCEPT, S_REJECT };

static int useBackgammons = 1, useCube = 1;

/* One side's view: [0..23] own points (index = pips - 1), [24] bar, [25] borne off. */
typedef struct { signed char me[26], op[26]; } Pos;
typedef struct { Pos end; int n, from[4], die[4]; double eq; } Play;
typedef struct { Play *v; int n, cap, maxn; } List;

static void load(Pos *p, const jint *b, int pl) {
    for (int i = 0; i < 24; i++) {
        int v = b[pl < 0 ? i : 23 - i] * pl;
        p->me[i] = v > 0 ? v : 0;
        p->op[23 - i] = v < 0 ? -v : 0;
    }
    p->me[24] = abs(b[pl < 0 ? 24 : 25]); p->op[24] = abs(b[pl < 0 ? 25 : 24]);
    p->me[25] = abs(b[pl < 0 ? 26 : 27]); p->op[25] = abs(b[pl < 0 ? 27 : 26]);
}

static Pos swapped(const Pos *p) { Pos q; memcpy(q.me, p->op, sizeof q.me); memcpy(q.op, p->me, sizeof q.op); return q; }

static int allHome(const signed char *a) { for (int i = 6; i < 25; i++) if (a[i]) return 0; return 1; }

static int canStep(const Pos *p, int from, int d) {
    if (!p->me[from] || (p->me[24] && from != 24)) return 0;
    int to = from - d;
    if (to >= 0) return p->op[23 - to] < 2;
    if (!allHome(p->me)) return 0;
    for (int i = from + 1; to < -1 && i < 6; i++) if (p->me[i]) return 0; /* higher die: none above */
    return 1;
}

static void doStep(Pos *p, int from, int d) {
    int to = from - d;
    p->me[from]--;
    if (to < 0) { p->me[25]++; return; }
    if (p->op[23 - to] == 1) { p->op[23 - to] = 0; p->op[24]++; }
    p->me[to]++;
}

static void add(List *L, const Pos *p, const int *from, const int *die, int n) {
    if (n < L->maxn) return;
    if (n > L->maxn) { L->maxn = n; L->n = 0; }
    if (L->n == L->cap) { L->cap = L->cap ? 2 * L->cap : 64; L->v = realloc(L->v, L->cap * sizeof *L->v); }
    Play *q = &L->v[L->n++];
    q->end = *p; q->n = n; q->eq = 0;
    memcpy(q->from, from, sizeof q->from); memcpy(q->die, die, sizeof q->die);
}

/* Depth-first over the dice left; on a double the sources never rise, so each set is met once. */
static void dfs(List *L, const Pos *p, const int *dice, int nd, int dbl, int *from, int *die, int n) {
    int moved = 0;
    for (int k = 0; k < nd; k++) {
        if (k && dice[k] == dice[0]) continue;
        int rest[4], m = 0;
        for (int j = 0; j < nd; j++) if (j != k) rest[m++] = dice[j];
        for (int f = (dbl && n ? from[n - 1] : 24); f >= 0; f--) {
            if (!canStep(p, f, dice[k])) continue;
            Pos q = *p;
            doStep(&q, f, dice[k]);
            from[n] = f; die[n] = dice[k]; moved = 1;
            dfs(L, &q, rest, m, dbl, from, die, n + 1);
        }
    }
    if (!moved) add(L, p, from, die, n);
}

static int byEnd(const void *a, const void *b) { return memcmp(&((const Play *)a)->end, &((const Play *)b)->end, sizeof(Pos)); }

/* All legal plays, one per final position: the most dice, and the larger die when only one of two
 * can be played. */
static void plays(List *L, const Pos *p, int d1, int d2) {
    int dice[4] = {d1, d2, d1, d2}, from[4] = {0}, die[4] = {0}, u = 0;
    L->n = 0; L->maxn = 0;
    dfs(L, p, dice, d1 == d2 ? 4 : 2, d1 == d2, from, die, 0);
    qsort(L->v, L->n, sizeof *L->v, byEnd);
    for (int i = 0; i < L->n; i++) if (!u || byEnd(&L->v[u - 1], &L->v[i])) L->v[u++] = L->v[i];
    L->n = u;
    if (d1 != d2 && L->maxn == 1) {
        int hi = d1 > d2 ? d1 : d2, k = 0;
        for (int i = 0; i < L->n; i++) if (L->v[i].die[0] == hi) k = 1;
        int m = 0;
        for (int i = 0; i < L->n; i++) if (!k || L->v[i].die[0] == hi) L->v[m++] = L->v[i];
        L->n = m;
    }
}

static int pips(const signed char *a) { int s = 25 * a[24]; for (int i = 0; i < 24; i++) s += (i + 1) * a[i]; return s; }

static const int WAYS[13] = {0, 11, 12, 14, 15, 15, 17, 6, 6, 5, 3, 2, 3};
static const double PT[24] = {1, 2, 3, 5, 7, 6, 5, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 4, 3, 2, 2, 2};

/* Pips lost to expected hits of a's blots by b (b in its own numbering). */
static double risk(const signed char *a, const signed char *b) {
    double r = 0;
    for (int i = 0; i < 24; i++) {
        if (a[i] != 1) continue;
        int at = 23 - i, w = 0, seen[13] = {0};
        for (int k = at + 1; k <= 24 && k - at <= 12; k++)
            if (b[k] && !seen[k - at]) { seen[k - at] = 1; w += WAYS[k - at]; }
        r += (w > 36 ? 36 : w) / 36.0 * (28 - i);
    }
    return r;
}

/* Points, prime and a closed board against checkers on the bar, in pips. */
static double shape(const signed char *a, const signed char *b) {
    double s = 0; int run = 0, best = 0, home = 0;
    for (int i = 0; i < 24; i++) {
        if (a[i] >= 2) { s += PT[i]; if (i < 6) home++; if (++run > best) best = run; } else run = 0;
    }
    return s + 0.5 * best * best + b[24] * (3 + home * home * 0.5);
}

static int contact(const Pos *p) {
    int a = 24, b = 24;
    while (a >= 0 && !p->me[a]) a--;
    while (b >= 0 && !p->op[b]) b--;
    return a >= 0 && b >= 0 && a + b >= 23;
}

/* Evaluation of a position whose side "me" has just moved: the winning chance of me, and its
 * equity (gammons counted only while backgammons are on). */
static double equity(const Pos *p, double *win) {
    int pm = pips(p->me), po = pips(p->op);
    double x = po - pm - 4 + (p->me[25] - p->op[25]), s = 5 + 0.07 * (pm + po) / 2;
    if (contact(p)) {
        x += shape(p->me, p->op) - shape(p->op, p->me) - risk(p->me, p->op) + 0.3 * risk(p->op, p->me);
        s *= 1.5;
    }
    double w = 1 / (1 + exp(-x / s)), e = 2 * w - 1;
    if (win) *win = w;
    if (useBackgammons) {
        int bm = 0, bo = 0;
        for (int i = 6; i < 25; i++) { bm += p->me[i]; bo += p->op[i]; }
        if (!p->op[25]) e += 0.4 * w * w * bo / 15;
        if (!p->me[25]) e -= 0.4 * (1 - w) * (1 - w) * bm / 15;
    }
    return e;
}

/* Value for "me" after the opponent answers each of the 21 rolls with its best static play. */
static double lookahead(const Pos *p, List *replies) {
    double sum = 0;
    Pos o = swapped(p);
    for (int a = 1; a <= 6; a++)
        for (int b = a; b <= 6; b++) {
            plays(replies, &o, a, b);
            double best = -1e9;
            for (int i = 0; i < replies->n; i++) { double e = equity(&replies->v[i].end, NULL); if (e > best) best = e; }
            if (!replies->n) best = equity(&o, NULL);
            sum -= (a == b ? 1 : 2) * best;
        }
    return sum / 36;
}

static unsigned long long rng;
static double uniform(void) {
    if (!rng) rng = (unsigned long long)time(NULL) * 2654435761ULL | 1;
    rng ^= rng << 13; rng ^= rng >> 7; rng ^= rng << 17;
    return (rng >> 11) * (1.0 / 9007199254740992.0);
}

static int byEq(const void *a, const void *b) {
    double d = ((const Play *)b)->eq - ((const Play *)a)->eq;
    return d > 0 ? 1 : d < 0 ? -1 : 0;
}

/* Plays of the mover for the roll, best first: static scores, the top ones re-scored a roll ahead. */
static void ranked(List *L, const Pos *p, int d1, int d2, int ply, double noise) {
    List replies = {0};
    plays(L, p, d1, d2);
    for (int i = 0; i < L->n; i++) L->v[i].eq = equity(&L->v[i].end, NULL);
    qsort(L->v, L->n, sizeof *L->v, byEq);
    if (ply > 0 && L->n > 1) {
        int k = L->n < 4 * ply ? L->n : 4 * ply;
        double lo = 1e9, base = L->v[k - 1].eq;
        for (int i = 0; i < k; i++) { L->v[i].eq = lookahead(&L->v[i].end, &replies); if (L->v[i].eq < lo) lo = L->v[i].eq; }
        for (int i = k; i < L->n; i++) L->v[i].eq += lo - base - 1e-3;   /* the rest stay below */
        free(replies.v);
    }
    for (int i = 0; i < L->n && noise > 0; i++) L->v[i].eq += noise * (2 * uniform() - 1);
    qsort(L->v, L->n, sizeof *L->v, byEq);
}

/* The Java side plays the last checker of a bear-off with a start of the smaller die, or as a
 * single jump when that start is blocked (BGGameLayer.performMove, BGDiceNode.split). */
static int lastChecker(const Pos *p, const Play *q) {
    int n = 0;
    for (int i = 0; i < 24; i++) n += p->me[i];
    return q->n == 2 && q->die[0] != q->die[1] && n == 1 && !p->me[24] && allHome(p->me);
}

static jboolean steps(JNIEnv *env, jobject self, jmethodID cm, jobject pv, const Pos *p, const Play *q, int pl) {
    int from[4], to[4], n = q->n;
    Pos cur = *p;
    for (int i = 0; i < n; i++) { from[i] = q->from[i]; to[i] = q->from[i] - q->die[i]; }
    if (lastChecker(p, q) && q->die[0] > q->die[1]) {
        if (canStep(&cur, from[0], q->die[1]) && (doStep(&cur, from[0], q->die[1]), canStep(&cur, from[0] - q->die[1], q->die[0]))) {
            to[0] = from[0] - q->die[1]; from[1] = to[0]; to[1] = to[0] - q->die[0];
        } else { to[0] = to[1]; n = 1; }
    }
    jobject cv = NULL;
    for (int i = 0; i < n; i++) {
        jobject nv = (*env)->CallObjectMethod(env, self, cm, pv, cv, from[i] + 1, to[i] < 0 ? 0 : to[i] + 1, q->eq, pl);
        if (cv) (*env)->DeleteLocalRef(env, cv);
        if ((*env)->ExceptionCheck(env)) return 0;
        cv = nv;
    }
    if (cv) (*env)->DeleteLocalRef(env, cv);
    return 1;
}

JNIEXPORT jobject JNICALL Java_com_ixredex_game_backgammon_exjni_AIController_getMoveIndices(JNIEnv *env, jobject self,
        jobject pvMoves, jfloat noise, jint nPieces, jint ply, jint iPlayer, jint r1, jint r2, jint nMaxScore,
        jint nGreen, jint nRed, jint nCube, jint iOwner, jintArray board) {
    jmethodID cm = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "convertMove",
            "(Ljava/util/Vector;Ljava/util/Vector;IIDI)Ljava/util/Vector;");
    if (!cm) return NULL;
    jint b[28];
    Pos p;
    List L = {0};
    (*env)->GetIntArrayRegion(env, board, 0, 28, b);
    load(&p, b, iPlayer);
    ranked(&L, &p, r1, r2, ply, noise);
    for (int i = 0; i < L.n && i < nPieces && L.maxn > 0; i++)
        if (!steps(env, self, cm, pvMoves, &p, &L.v[i], iPlayer)) break;
    free(L.v);
    return pvMoves;
}

/* Most dice of the nd given that can be played. */
static int most(const Pos *p, int d, int nd) {
    List L = {0};
    int dice[4] = {d, d, d, d}, from[4], die[4];
    dfs(&L, p, dice, nd, 1, from, die, 0);
    free(L.v);
    return L.maxn;
}

/* Board.simulateMoves checks every step against the whole roll, as if no die were used yet
 * (Board.moveDoesntViolateMaxMoves): a step must keep the whole roll, or as much of it as the
 * position allows, playable, and a smaller die must not go first while the larger one could. */
static int wholeRollOk(const Pos *p, int from, int d, int d1, int d2) {
    int dbl = d1 == d2, other = d == d1 ? d2 : d1, nd = dbl ? 4 : 2, best;
    List L = {0};
    plays(&L, p, d1, d2); best = L.maxn; free(L.v);
    if (best <= 1) return 1;
    Pos q = *p;
    doStep(&q, from, d);
    int playable = 1 + most(&q, dbl ? d : other, dbl ? 3 : 1);
    if (playable == nd) return 1;
    if (playable < best) return 0;
    return dbl || d >= other || !most(p, other, 1);
}

static int tryOrder(const Pos *p, Play *q, const int *f, const int *d, int d1, int d2) {
    Pos cur = *p;
    for (int i = 0; i < q->n; i++) {
        if (!canStep(&cur, f[i], d[i]) || !wholeRollOk(&cur, f[i], d[i], d1, d2)) return 0;
        doStep(&cur, f[i], d[i]);
    }
    if (memcmp(&cur, &q->end, sizeof cur)) return 0;
    memcpy(q->from, f, sizeof q->from); memcpy(q->die, d, sizeof q->die);
    return 1;
}

/* Puts the steps of q in an order that passes those checks: any order of the steps, or a single
 * checker's two steps with the dice the other way round. */
static void tutorOrder(const Pos *p, Play *q, int d1, int d2) {
    int n = q->n, f[4], d[4];
    if (n == 2 && q->from[1] == q->from[0] - q->die[0]) {
        f[0] = q->from[0]; d[0] = q->die[1]; f[1] = f[0] - d[0]; d[1] = q->die[0];
        if (tryOrder(p, q, f, d, d1, d2)) return;
    }
    for (int perm = 0; perm < 24; perm++) {
        int k = perm, used[4] = {0};
        for (int i = 0; i < n; i++) {             /* the perm-th ordering of the n steps */
            int c = k % (n - i), j = -1;
            k /= n - i;
            while (c >= 0) if (!used[++j]) c--;
            used[j] = 1; f[i] = q->from[j]; d[i] = q->die[j];
        }
        if (k || tryOrder(p, q, f, d, d1, d2)) return;
    }
}

JNIEXPORT jobject JNICALL Java_com_ixredex_game_backgammon_exjni_AIController_getSimulatedPointVectorsForBoard(JNIEnv *env,
        jobject self, jobject pvm, jobject result, jobject boardObj, jint nPieces, jint iPlayer, jint r1, jint r2,
        jint nMaxScore, jint nGreen, jint nRed, jint nCube, jint iOwner, jintArray board) {
    jmethodID cm = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "convertMove2",
            "(Ljava/util/Vector;Ljava/util/Vector;Ljava/util/Vector;Lcom/ixredex/game/backgammon/exjni/Board;IIDI)Ljava/util/Vector;");
    if (!cm) return NULL;
    jint b[28];
    Pos p;
    List L = {0};
    (*env)->GetIntArrayRegion(env, board, 0, 28, b);
    load(&p, b, iPlayer);
    ranked(&L, &p, r1, r2, 1, 0);
    for (int i = 0; i < L.n && i < nPieces && L.maxn > 0; i++) {
        Play *q = &L.v[i];
        jobject cv = NULL;
        tutorOrder(&p, q, r1, r2);
        for (int s = 0; s < q->n; s++) {
            int to = q->from[s] - q->die[s];
            jobject nv = (*env)->CallObjectMethod(env, self, cm, pvm, s == q->n - 1 ? result : NULL, cv, boardObj,
                    q->from[s] + 1, to < 0 ? 0 : to + 1, q->eq, iPlayer);
            if (cv) (*env)->DeleteLocalRef(env, cv);
            if ((*env)->ExceptionCheck(env)) { free(L.v); return NULL; }
            cv = nv;
        }
        if (cv) (*env)->DeleteLocalRef(env, cv);
    }
    free(L.v);
    return result;
}

/* Winning chance and gammon equity share of the side on roll (iPlayer), from its opponent's
 * just-moved view. */
static double onRoll(const jint *b, int iPlayer, double *gammon) {
    Pos p;
    double w;
    load(&p, b, -iPlayer);
    double e = equity(&p, &w);
    *gammon = -(e - (2 * w - 1));
    return 1 - w;
}

static int need(int nMax, int own) { return nMax > 0 ? nMax - own : 1 << 20; }

JNIEXPORT jint JNICALL Java_com_ixredex_game_backgammon_exjni_AIController_offerCube(JNIEnv *env, jobject self,
        jfloat noise, jint ply, jboolean crawford, jint iPlayer, jint nMaxScore, jint nGreen, jint nRed, jint nCube,
        jintArray board) {
    jint b[28];
    double g;
    int mine = need(nMaxScore, iPlayer < 0 ? nGreen : nRed), theirs = need(nMaxScore, iPlayer < 0 ? nRed : nGreen);
    if (!useCube || crawford || nCube >= 64 || mine <= nCube) return S_NO_DOUBLE;
    (*env)->GetIntArrayRegion(env, board, 0, 28, b);
    double w = onRoll(b, iPlayer, &g) + noise * (2 * uniform() - 1);
    int dbl = nCube > 1 ? S_RE_DOUBLE : S_DOUBLE;
    if (theirs == 1) return dbl;                     /* post-Crawford: the trailer doubles at once */
    if (w > 0.8 && g > 0.15) return S_TO_GOOD;       /* playing on for the gammon is worth more */
    return w >= 0.68 ? dbl : S_NO_DOUBLE;
}

JNIEXPORT jint JNICALL Java_com_ixredex_game_backgammon_exjni_AIController_acceptCube(JNIEnv *env, jobject self,
        jint ply, jboolean crawford, jint iPlayer, jint nMaxScore, jint nGreen, jint nRed, jint nCube, jintArray board) {
    jint b[28];
    double g;
    /* iPlayer is the doubler; a doubler who wins the match with the cube as it is costs nothing */
    if (need(nMaxScore, iPlayer < 0 ? nGreen : nRed) <= nCube) return S_ACCEPT;
    (*env)->GetIntArrayRegion(env, board, 0, 28, b);
    double w = onRoll(b, iPlayer, &g);
    return 1 - w - 0.5 * g >= 0.25 ? S_ACCEPT : S_REJECT;
}

JNIEXPORT void JNICALL Java_com_ixredex_game_backgammon_exjni_AIController_setUseBackgammons(JNIEnv *env, jobject self,
        jboolean on) { useBackgammons = on; }

JNIEXPORT void JNICALL Java_com_ixredex_game_backgammon_exjni_AIController_setUseDoublingCube(JNIEnv *env, jobject self,
        jboolean on) { useCube = on; }
