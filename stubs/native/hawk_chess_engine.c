/*
 * Stand-in for the native engine library libhawk-chess-engine.so (the built-in engine and the
 * Gaviota/Syzygy probing code that com.calvelix.chess.engine.NativeChessEngine loads), which
 * cannot be had.
 *
 * It hands on to Debian's Stockfish: every engine id acquired runs /usr/games/stockfish as a UCI
 * process. The handshake's name, author and options are read back through getName, getAuthor
 * and getOptions (in the comma form NativeUciEngine parses; the engine's "Skill Level" is shown
 * as the built-in difficulty option __K_CHESS_ENGINE_DIFFICULTY and set back under its own name);
 * setOption, startThinkingUsingMoves (turned into position/go), ponderHit and stopThinking pass
 * through, and every line the process prints after the handshake reaches
 * NativeChessEngine.receiveResponse.
 * The tablebase calls answer that no table is available; showThreats has no threat map (null).
 *
 * Built by the Maven build with gcc into target/native, found through java.library.path.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <signal.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <time.h>
#include <unistd.h>
#include <fcntl.h>

#define ENGINE_PATH "/usr/games/stockfish"
#define DIFFICULTY_OPTION "__K_CHESS_ENGINE_DIFFICULTY"
#define SKILL_OPTION "Skill Level"
#define START_FEN "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1"
#define MAX_OPTIONS 256
#define HANDSHAKE_SECONDS 10

extern char **environ;

struct engine {
	char *id;
	pid_t pid;
	FILE *in;
	FILE *out;
	pthread_t reader;
	jobject owner;
	int uciok;
	int ended;
	char *options[MAX_OPTIONS];
	int option_count;
	char name[256];
	char author[256];
	struct engine *next;
};

static JavaVM *vm;
static jmethodID receive_response;
static pthread_mutex_t mutex = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cond = PTHREAD_COND_INITIALIZER;
static struct engine *engines;
static char last_name[256];
static char last_author[256];

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved)
{
	vm = jvm;
	return JNI_VERSION_1_6;
}

static struct engine *find_engine(const char *id)
{
	struct engine *e;
	for (e = engines; e != NULL; e = e->next)
		if (strcmp(e->id, id) == 0)
			return e;
	return NULL;
}

static void send_line(struct engine *e, const char *line)
{
	if (e->in != NULL) {
		fputs(line, e->in);
		fputc('\n', e->in);
		fflush(e->in);
	}
}

/* "option name N type T ..." into the comma form: spin,N,min,max,default / check,N,default /
 * string,N,default / action,N / combo,N,default,var...; an empty string default is written as
 * UCI's "<empty>", so that the form keeps its three fields. */
static char *convert_option(const char *line)
{
	const char *name = line + strlen("option name ");
	const char *type = strstr(name, " type ");
	char buf[1024], nm[256], word[64];
	const char *rest, *p;
	int n;

	if (type == NULL)
		return NULL;
	n = type - name;
	if (n >= (int) sizeof(nm))
		return NULL;
	memcpy(nm, name, n);
	nm[n] = '\0';
	if (strcmp(nm, SKILL_OPTION) == 0)
		strcpy(nm, DIFFICULTY_OPTION);
	rest = type + strlen(" type ");
	if (sscanf(rest, "%63s", word) != 1)
		return NULL;
	rest += strlen(word);

	if (strcmp(word, "spin") == 0) {
		long def = 0, min = 0, max = 0;
		if ((p = strstr(rest, " default ")) != NULL) def = atol(p + 9);
		if ((p = strstr(rest, " min ")) != NULL) min = atol(p + 5);
		if ((p = strstr(rest, " max ")) != NULL) max = atol(p + 5);
		snprintf(buf, sizeof(buf), "spin,%s,%ld,%ld,%ld", nm, min, max, def);
	} else if (strcmp(word, "check") == 0 || strcmp(word, "string") == 0) {
		p = strstr(rest, " default ");
		snprintf(buf, sizeof(buf), "%s,%s,%s", word, nm, p != NULL && p[9] != '\0' ? p + 9 : "<empty>");
	} else if (strcmp(word, "button") == 0) {
		snprintf(buf, sizeof(buf), "action,%s", nm);
	} else if (strcmp(word, "combo") == 0) {
		const char *var;
		size_t len;
		p = strstr(rest, " default ");
		if (p == NULL)
			return NULL;
		p += 9;
		var = strstr(p, " var ");
		len = var != NULL ? (size_t) (var - p) : strlen(p);
		snprintf(buf, sizeof(buf), "combo,%s,%.*s", nm, (int) len, p);
		while (var != NULL) {
			const char *next;
			var += 5;
			next = strstr(var, " var ");
			len = next != NULL ? (size_t) (next - var) : strlen(var);
			n = strlen(buf);
			snprintf(buf + n, sizeof(buf) - n, ",%.*s", (int) len, var);
			var = next;
		}
	} else {
		return NULL;
	}
	return strdup(buf);
}

static void record_handshake(struct engine *e, const char *line)
{
	if (strncmp(line, "id name ", 8) == 0) {
		snprintf(e->name, sizeof(e->name), "%s", line + 8);
	} else if (strncmp(line, "id author ", 10) == 0) {
		snprintf(e->author, sizeof(e->author), "%s", line + 10);
	} else if (strncmp(line, "option name ", 12) == 0) {
		char *option = convert_option(line);
		if (option != NULL && e->option_count < MAX_OPTIONS)
			e->options[e->option_count++] = option;
		else
			free(option);
	} else if (strncmp(line, "uciok", 5) == 0) {
		e->uciok = 1;
		pthread_cond_broadcast(&cond);
	}
}

/* Reads the process's output. The handshake (up to uciok) is kept for getName, getAuthor and
 * getOptions, as the library answers them itself; each line after it goes to
 * receiveResponse(engineId, line). */
static void *read_output(void *arg)
{
	struct engine *e = arg;
	JNIEnv *env = NULL;
	char *line = NULL;
	size_t size = 0;
	ssize_t len;
	jstring id;

	(*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL);
	id = (*env)->NewStringUTF(env, e->id);
	while ((len = getline(&line, &size, e->out)) != -1) {
		jstring value;
		int handshake;
		while (len > 0 && (line[len - 1] == '\n' || line[len - 1] == '\r'))
			line[--len] = '\0';
		pthread_mutex_lock(&mutex);
		handshake = !e->uciok;
		if (handshake)
			record_handshake(e, line);
		pthread_mutex_unlock(&mutex);
		if (handshake)
			continue;
		value = (*env)->NewStringUTF(env, line);
		(*env)->CallVoidMethod(env, e->owner, receive_response, id, value);
		if ((*env)->ExceptionCheck(env)) {
			(*env)->ExceptionDescribe(env);
			(*env)->ExceptionClear(env);
		}
		(*env)->DeleteLocalRef(env, value);
	}
	free(line);
	(*env)->DeleteLocalRef(env, id);
	pthread_mutex_lock(&mutex);
	e->ended = 1;
	pthread_cond_broadcast(&cond);
	pthread_mutex_unlock(&mutex);
	(*vm)->DetachCurrentThread(vm);
	return NULL;
}

static struct engine *start_engine(JNIEnv *env, jobject thiz, const char *id)
{
	int to[2], from[2];
	posix_spawn_file_actions_t actions;
	char *argv[] = { ENGINE_PATH, NULL };
	struct engine *e;

	if (pipe2(to, O_CLOEXEC) != 0)
		return NULL;
	if (pipe2(from, O_CLOEXEC) != 0) {
		close(to[0]);
		close(to[1]);
		return NULL;
	}
	e = calloc(1, sizeof(*e));
	posix_spawn_file_actions_init(&actions);
	posix_spawn_file_actions_adddup2(&actions, to[0], 0);
	posix_spawn_file_actions_adddup2(&actions, from[1], 1);
	if (posix_spawn(&e->pid, ENGINE_PATH, &actions, NULL, argv, environ) != 0) {
		posix_spawn_file_actions_destroy(&actions);
		close(to[0]); close(to[1]); close(from[0]); close(from[1]);
		free(e);
		return NULL;
	}
	posix_spawn_file_actions_destroy(&actions);
	close(to[0]);
	close(from[1]);
	e->id = strdup(id);
	e->in = fdopen(to[1], "w");
	e->out = fdopen(from[0], "r");
	e->owner = (*env)->NewGlobalRef(env, thiz);
	return e;
}

static void stop_engine(JNIEnv *env, struct engine *e)
{
	int i, status;

	send_line(e, "quit");
	fclose(e->in);
	e->in = NULL;
	for (i = 0; i < 200 && waitpid(e->pid, &status, WNOHANG) == 0; i++)
		usleep(10000);
	if (i == 200) {
		kill(e->pid, SIGKILL);
		waitpid(e->pid, &status, 0);
	}
	pthread_join(e->reader, NULL);
	fclose(e->out);
	(*env)->DeleteGlobalRef(env, e->owner);
	for (i = 0; i < e->option_count; i++)
		free(e->options[i]);
	free(e->id);
	free(e);
}

static struct engine *unlink_engine(const char *id)
{
	struct engine **link, *e;
	for (link = &engines; (e = *link) != NULL; link = &e->next) {
		if (strcmp(e->id, id) == 0) {
			*link = e->next;
			return e;
		}
	}
	return NULL;
}

JNIEXPORT void JNICALL Java_com_calvelix_chess_engine_NativeChessEngine_initialize(JNIEnv *env, jobject thiz)
{
	jclass cls = (*env)->GetObjectClass(env, thiz);
	receive_response = (*env)->GetMethodID(env, cls, "receiveResponse", "(Ljava/lang/String;Ljava/lang/String;)V");
}

JNIEXPORT void JNICALL Java_com_calvelix_chess_engine_NativeChessEngine_destroy(JNIEnv *env, jobject thiz)
{
	struct engine *e;
	for (;;) {
		pthread_mutex_lock(&mutex);
		e = engines;
		if (e != NULL)
			engines = e->next;
		pthread_mutex_unlock(&mutex);
		if (e == NULL)
			break;
		stop_engine(env, e);
	}
}

JNIEXPORT jboolean JNICALL Java_com_calvelix_chess_engine_NativeChessEngine_acquireEngine(JNIEnv *env, jobject thiz, jstring jid)
{
	const char *id = (*env)->GetStringUTFChars(env, jid, NULL);
	struct engine *e;
	struct timespec until;
	jboolean ok = JNI_FALSE;

	pthread_mutex_lock(&mutex);
	e = find_engine(id);
	pthread_mutex_unlock(&mutex);
	if (e == NULL && (e = start_engine(env, thiz, id)) != NULL) {
		pthread_mutex_lock(&mutex);
		e->next = engines;
		engines = e;
		pthread_mutex_unlock(&mutex);
		pthread_create(&e->reader, NULL, read_output, e);
		send_line(e, "uci");
	}
	if (e != NULL) {
		clock_gettime(CLOCK_REALTIME, &until);
		until.tv_sec += HANDSHAKE_SECONDS;
		pthread_mutex_lock(&mutex);
		while (!e->uciok && !e->ended)
			if (pthread_cond_timedwait(&cond, &mutex, &until) == ETIMEDOUT)
				break;
		if (e->uciok) {
			strcpy(last_name, e->name);
			strcpy(last_author, e->author);
			ok = JNI_TRUE;
		}
		pthread_mutex_unlock(&mutex);
	}
	(*env)->ReleaseStringUTFChars(env, jid, id);
	return ok;
}

JNIEXPORT jboolean JNICALL Java_com_calvelix_chess_engine_NativeChessEngine_releaseEngine(JNIEnv *env, jobject thiz, jstring jid)
{
	const char *id = (*env)->GetStringUTFChars(env, jid, NULL);
	struct engine *e;

	pthread_mutex_lock(&mutex);
	e = unlink_engine(id);
	pthread_mutex_unlock(&mutex);
	(*env)->ReleaseStringUTFChars(env, jid, id);
	if (e == NULL)
		return JNI_FALSE;
	stop_engine(env, e);
	return JNI_TRUE;
}

JNIEXPORT jstring JNICALL Java_com_calvelix_chess_engine_NativeChessEngine_getName(JNIEnv *env, jobject thiz)
{
	return (*env)->NewStringUTF(env, last_name);
}

JNIEXPORT jstring JNICALL Java_com_calvelix_chess_engine_NativeChessEngine_getAuthor(JNIEnv *env, jobject thiz)
{
	return (*env)->NewStringUTF(env, last_author);
}

JNIEXPORT jobjectArray JNICALL Java_com_calvelix_chess_engine_NativeChessEngine_getOptions(JNIEnv *env, jobject thiz, jstring jid)
{
	const char *id = (*env)->GetStringUTFChars(env, jid, NULL);
	jclass string_class = (*env)->FindClass(env, "java/lang/String");
	jobjectArray array;
	struct engine *e;
	int i;

	pthread_mutex_lock(&mutex);
	e = find_engine(id);
	array = (*env)->NewObjectArray(env, e != NULL ? e->option_count : 0, string_class, NULL);
	for (i = 0; e != NULL && i < e->option_count; i++) {
		jstring option = (*env)->NewStringUTF(env, e->options[i]);
		(*env)->SetObjectArrayElement(env, array, i, option);
		(*env)->DeleteLocalRef(env, option);
	}
	pthread_mutex_unlock(&mutex);
	(*env)->ReleaseStringUTFChars(env, jid, id);
	return array;
}

/* Sends one command to the engine of the given id; false when there is none. */
static jboolean send_to(JNIEnv *env, jstring jid, const char *command)
{
	const char *id = (*env)->GetStringUTFChars(env, jid, NULL);
	struct engine *e;

	pthread_mutex_lock(&mutex);
	e = find_engine(id);
	if (e != NULL)
		send_line(e, command);
	pthread_mutex_unlock(&mutex);
	(*env)->ReleaseStringUTFChars(env, jid, id);
	return e != NULL ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_calvelix_chess_engine_NativeChessEngine_setOption(JNIEnv *env, jobject thiz, jstring jid, jstring jname, jstring jvalue)
{
	const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
	const char *value = jvalue != NULL ? (*env)->GetStringUTFChars(env, jvalue, NULL) : NULL;
	char command[1024];
	jboolean ok;

	if (strcmp(name, DIFFICULTY_OPTION) == 0)
		snprintf(command, sizeof(command), "setoption name %s value %s", SKILL_OPTION, value != NULL ? value : "");
	else if (value != NULL && strcmp(value, "<empty>") != 0)
		snprintf(command, sizeof(command), "setoption name %s value %s", name, value);
	else
		snprintf(command, sizeof(command), "setoption name %s", name);
	ok = send_to(env, jid, command);
	if (value != NULL)
		(*env)->ReleaseStringUTFChars(env, jvalue, value);
	(*env)->ReleaseStringUTFChars(env, jname, name);
	return ok;
}

JNIEXPORT jboolean JNICALL Java_com_calvelix_chess_engine_NativeChessEngine_ponderHit(JNIEnv *env, jobject thiz, jstring jid)
{
	return send_to(env, jid, "ponderhit");
}

JNIEXPORT jboolean JNICALL Java_com_calvelix_chess_engine_NativeChessEngine_stopThinking(JNIEnv *env, jobject thiz, jstring jid)
{
	return send_to(env, jid, "stop");
}

static void append(char **buf, size_t *size, const char *text)
{
	size_t len = strlen(*buf), add = strlen(text);
	if (len + add + 1 > *size) {
		*size = (len + add + 1) * 2;
		*buf = realloc(*buf, *size);
	}
	memcpy(*buf + len, text, add + 1);
}

JNIEXPORT jboolean JNICALL Java_com_calvelix_chess_engine_NativeChessEngine_startThinkingUsingMoves(JNIEnv *env, jobject thiz,
		jstring jid, jstring jfen, jobjectArray jmoves, jboolean ponder, jboolean infinite, jlong depth, jlong nodes,
		jlong moveTime, jlong whiteTime, jlong blackTime, jlong whiteIncrement, jlong blackIncrement, jint skillLevel,
		jboolean isOptimizationEnabled)
{
	size_t size = 256;
	char *command = calloc(1, size);
	char part[256];
	jboolean ok = JNI_TRUE;
	jsize i, count = jmoves != NULL ? (*env)->GetArrayLength(env, jmoves) : 0;

	if (skillLevel != -1) {
		snprintf(part, sizeof(part), "setoption name %s value %d", SKILL_OPTION, (int) skillLevel);
		ok = send_to(env, jid, part);
	}

	append(&command, &size, "position");
	if (jfen != NULL) {
		const char *fen = (*env)->GetStringUTFChars(env, jfen, NULL);
		if (strcmp(fen, START_FEN) == 0) {
			append(&command, &size, " startpos");
		} else {
			append(&command, &size, " fen ");
			append(&command, &size, fen);
		}
		(*env)->ReleaseStringUTFChars(env, jfen, fen);
	} else {
		append(&command, &size, " startpos");
	}
	if (count > 0)
		append(&command, &size, " moves");
	for (i = 0; i < count; i++) {
		jstring jmove = (*env)->GetObjectArrayElement(env, jmoves, i);
		const char *move = (*env)->GetStringUTFChars(env, jmove, NULL);
		append(&command, &size, " ");
		append(&command, &size, move);
		(*env)->ReleaseStringUTFChars(env, jmove, move);
		(*env)->DeleteLocalRef(env, jmove);
	}
	ok = ok && send_to(env, jid, command);

	command[0] = '\0';
	append(&command, &size, "go");
	if (ponder)
		append(&command, &size, " ponder");
	if (infinite) {
		append(&command, &size, " infinite");
	} else if (moveTime > 0) {
		snprintf(part, sizeof(part), " movetime %lld", (long long) moveTime);
		append(&command, &size, part);
	} else if (whiteTime > 0 || blackTime > 0) {
		snprintf(part, sizeof(part), " wtime %lld btime %lld winc %lld binc %lld", (long long) whiteTime,
				(long long) blackTime, (long long) whiteIncrement, (long long) blackIncrement);
		append(&command, &size, part);
	} else if (depth <= 0 && nodes <= 0) {
		append(&command, &size, " infinite");
	}
	if (depth > 0) {
		snprintf(part, sizeof(part), " depth %lld", (long long) depth);
		append(&command, &size, part);
	}
	if (nodes > 0) {
		snprintf(part, sizeof(part), " nodes %lld", (long long) nodes);
		append(&command, &size, part);
	}
	ok = ok && send_to(env, jid, command);
	free(command);
	return ok;
}

JNIEXPORT jstring JNICALL Java_com_calvelix_chess_engine_NativeChessEngine_showThreats(JNIEnv *env, jobject thiz, jstring fen)
{
	return NULL;
}

static jobjectArray no_results(JNIEnv *env)
{
	jclass cls = (*env)->FindClass(env, "com/calvelix/chess/engine/NativeEndGameTableResult");
	return (*env)->NewObjectArray(env, 0, cls, NULL);
}

JNIEXPORT jboolean JNICALL Java_com_calvelix_chess_engine_NativeChessEngine_initializeGaviotaTable(JNIEnv *env, jobject thiz,
		jobjectArray options, jobjectArray files, jint maximumKilobytes, jint minimumMoves)
{
	return JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_calvelix_chess_engine_NativeChessEngine_getGaviotaAvailability(JNIEnv *env, jobject thiz)
{
	return 0;
}

JNIEXPORT jobjectArray JNICALL Java_com_calvelix_chess_engine_NativeChessEngine_getGaviotaResultsUsingMoves(JNIEnv *env, jobject thiz,
		jstring fen, jstring engineId, jobjectArray moves)
{
	return no_results(env);
}

JNIEXPORT jobjectArray JNICALL Java_com_calvelix_chess_engine_NativeChessEngine_getGaviotaResultsUsingFen(JNIEnv *env, jobject thiz,
		jstring fen, jstring engineId)
{
	return no_results(env);
}

JNIEXPORT jboolean JNICALL Java_com_calvelix_chess_engine_NativeChessEngine_initializeSyzygyTable(JNIEnv *env, jobject thiz,
		jobjectArray options, jobjectArray files)
{
	return JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_calvelix_chess_engine_NativeChessEngine_getSyzygyAvailability(JNIEnv *env, jobject thiz)
{
	return 0;
}

JNIEXPORT jobjectArray JNICALL Java_com_calvelix_chess_engine_NativeChessEngine_getSyzygyResultsUsingMoves(JNIEnv *env, jobject thiz,
		jstring fen, jstring engineId, jobjectArray moves)
{
	return no_results(env);
}

JNIEXPORT jobjectArray JNICALL Java_com_calvelix_chess_engine_NativeChessEngine_getSyzygyResultsUsingFen(JNIEnv *env, jobject thiz,
		jstring fen, jstring engineId)
{
	return no_results(env);
}
