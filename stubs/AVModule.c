/*
 * Plain stand-in for the native AV engine libAVModule (media-server transport, audio and video
 * codecs), which is not rebuilt here. It is an in-process loopback room: what the input hands in
 * goes back, as it is, to every output of the room through AVModule's Java callbacks.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define MAX_ROOMS 64
#define MAX_OUTPUTS 256

typedef struct
{
	jint userid, audio, video, converMode;
} Output;

typedef struct
{
	jobject module;				/* global reference to the AVModule */
	jclass cls;					/* global reference to its class */
	jmethodID onVideo, onAudio;
	Output outputs[MAX_OUTPUTS];
	int outputCount;
	jint haveInput, inputAudio, inputConverMode;
	jint ns, rotateAngle;
	jint resetUser, displayWidth, displayHeight;
	char serverIP[256];
	jint port, roomid, userid, bufferTime;
	jlong netBytes;				/* bytes handed in since the last AVGetNetRate */
} Room;

static Room *rooms[MAX_ROOMS];
static pthread_mutex_t lock;
static pthread_once_t lockOnce = PTHREAD_ONCE_INIT;

/* Recursive, so that a Java callback may call back into the engine. */
static void InitLock(void)
{
	pthread_mutexattr_t attr;
	pthread_mutexattr_init(&attr);
	pthread_mutexattr_settype(&attr, PTHREAD_MUTEX_RECURSIVE);
	pthread_mutex_init(&lock, &attr);
}

/* Takes the lock and returns the handle's room, or NULL (lock released) for an unknown handle. */
static Room *Lock(jint handle)
{
	pthread_once(&lockOnce, InitLock);
	pthread_mutex_lock(&lock);
	if (handle > 0 && handle <= MAX_ROOMS && rooms[handle - 1] != NULL)
		return rooms[handle - 1];
	pthread_mutex_unlock(&lock);
	return NULL;
}

static void Unlock(void)
{
	pthread_mutex_unlock(&lock);
}

static Output *FindOutput(Room *room, jint userid)
{
	for (int i = 0; i < room->outputCount; i++)
		if (room->outputs[i].userid == userid)
			return &room->outputs[i];
	return NULL;
}

static void KeepBaseInfo(JNIEnv *env, Room *room, jstring ip, jint port, jint roomid, jint userid, jint bufferTime)
{
	room->serverIP[0] = 0;
	if (ip != NULL)
	{
		const char *s = (*env)->GetStringUTFChars(env, ip, NULL);
		strncpy(room->serverIP, s, sizeof(room->serverIP) - 1);
		(*env)->ReleaseStringUTFChars(env, ip, s);
	}
	room->port = port;
	room->roomid = roomid;
	room->userid = userid;
	room->bufferTime = bufferTime;
}

/* Hands one audio frame, and its side data, to every output whose audio is on. */
static void SendAudio(JNIEnv *env, Room *room, jbyteArray frame, jint length, jbyteArray side, jint sideLength)
{
	jbyte *pcm = (*env)->GetByteArrayElements(env, frame, NULL);
	jint peak = 0;
	for (jint i = 0; i + 1 < length; i += 2)
	{
		jint sample = (jshort)((pcm[i] & 0xFF) | ((pcm[i + 1] & 0xFF) << 8));
		if (sample < 0)
			sample = -sample;
		if (sample > peak)
			peak = sample;
	}
	(*env)->ReleaseByteArrayElements(env, frame, pcm, JNI_ABORT);

	for (int i = 0; i < room->outputCount; i++)
	{
		if (room->outputs[i].audio == 0)
			continue;
		(*env)->CallStaticVoidMethod(env, room->cls, room->onAudio, room->module, room->outputs[i].userid,
				peak, length, frame, length, side, sideLength);
		if ((*env)->ExceptionCheck(env))
			return;
	}
}

JNIEXPORT jint JNICALL Java_com_NordaTra_AVModule_AVInit(JNIEnv *env, jobject thiz, jobject obj, jstring szServerIP,
		jint port, jint roomid, jint userid, jint bufferTime, jint videoCodec, jint nSrcWidth, jint nSrcHeight,
		jint width, jint height, jint frame, jint quality, jint openVideo, jint audioCodec, jint sampleRate,
		jint channels, jint bitRate, jint bitSample, jint openAudio, jint nProtocolType)
{
	pthread_once(&lockOnce, InitLock);
	pthread_mutex_lock(&lock);
	jint handle = 0;
	for (int i = 0; i < MAX_ROOMS && handle == 0; i++)
	{
		if (rooms[i] != NULL)
			continue;
		Room *room = calloc(1, sizeof(Room));
		if (room == NULL)
			break;
		jclass cls = (*env)->GetObjectClass(env, obj);
		room->module = (*env)->NewGlobalRef(env, obj);
		room->cls = (*env)->NewGlobalRef(env, cls);
		room->onVideo = (*env)->GetStaticMethodID(env, cls, "javaOnOutputVideoData", "(Lcom/NordaTra/AVModule;I[BI)V");
		room->onAudio = (*env)->GetStaticMethodID(env, cls, "javaOnOutputAuidoValue", "(Lcom/NordaTra/AVModule;III[BI[BI)V");
		room->displayWidth = width;
		room->displayHeight = height;
		KeepBaseInfo(env, room, szServerIP, port, roomid, userid, bufferTime);
		rooms[i] = room;
		handle = i + 1;
	}
	pthread_mutex_unlock(&lock);
	return handle;
}

JNIEXPORT void JNICALL Java_com_NordaTra_AVModule_AVClose(JNIEnv *env, jobject thiz, jint handle)
{
	Room *room = Lock(handle);
	if (room == NULL)
		return;
	(*env)->DeleteGlobalRef(env, room->module);
	(*env)->DeleteGlobalRef(env, room->cls);
	rooms[handle - 1] = NULL;
	free(room);
	Unlock();
}

JNIEXPORT void JNICALL Java_com_NordaTra_AVModule_AVInsertOutput(JNIEnv *env, jobject thiz, jint handle, jint userid, jint nConverMode)
{
	Room *room = Lock(handle);
	if (room == NULL)
		return;
	Output *output = FindOutput(room, userid);
	if (output == NULL && room->outputCount < MAX_OUTPUTS)
		output = &room->outputs[room->outputCount++];
	if (output != NULL)
	{
		output->userid = userid;
		output->audio = 1;
		output->video = 1;
		output->converMode = nConverMode;
	}
	Unlock();
}

JNIEXPORT void JNICALL Java_com_NordaTra_AVModule_AVDeleteOutput(JNIEnv *env, jobject thiz, jint handle, jint userid)
{
	Room *room = Lock(handle);
	if (room == NULL)
		return;
	Output *output = FindOutput(room, userid);
	if (output != NULL)
		*output = room->outputs[--room->outputCount];
	Unlock();
}

/* Keeps an output's audio or video status; 0 is off. */
static void SetOutputStatus(jint handle, jint userid, jint nStatus, int video)
{
	Room *room = Lock(handle);
	if (room == NULL)
		return;
	Output *output = FindOutput(room, userid);
	if (output != NULL && video)
		output->video = nStatus;
	else if (output != NULL)
		output->audio = nStatus;
	Unlock();
}

JNIEXPORT void JNICALL Java_com_NordaTra_AVModule_AVSetAudioStatus(JNIEnv *env, jobject thiz, jint handle, jint userid, jint nStatus)
{
	SetOutputStatus(handle, userid, nStatus, 0);
}

JNIEXPORT void JNICALL Java_com_NordaTra_AVModule_AVSetVideoStatus(JNIEnv *env, jobject thiz, jint handle, jint userid, jint nStatus)
{
	SetOutputStatus(handle, userid, nStatus, 1);
}

JNIEXPORT jint JNICALL Java_com_NordaTra_AVModule_AVGetNetRate(JNIEnv *env, jobject thiz, jint handle)
{
	Room *room = Lock(handle);
	if (room == NULL)
		return 0;
	jint rate = (jint)room->netBytes;
	room->netBytes = 0;
	Unlock();
	return rate;
}

JNIEXPORT jint JNICALL Java_com_NordaTra_AVModule_AVInsertInput(JNIEnv *env, jobject thiz, jint handle, jint nConverMode)
{
	Room *room = Lock(handle);
	if (room == NULL)
		return -1;
	room->haveInput = 1;
	room->inputAudio = 1;
	room->inputConverMode = nConverMode;
	Unlock();
	return 0;
}

JNIEXPORT jint JNICALL Java_com_NordaTra_AVModule_AVDeleteInput(JNIEnv *env, jobject thiz, jint handle)
{
	Room *room = Lock(handle);
	if (room == NULL)
		return -1;
	room->haveInput = 0;
	Unlock();
	return 0;
}

JNIEXPORT jint JNICALL Java_com_NordaTra_AVModule_AVAddAudioData(JNIEnv *env, jobject thiz, jint handle, jbyteArray data, jint dataLength, jint frameSize)
{
	Room *room = Lock(handle);
	if (room == NULL)
		return 0;
	jint taken = 0;
	if (room->haveInput && room->inputAudio && frameSize > 0 && data != NULL)
	{
		if (dataLength > (*env)->GetArrayLength(env, data))
			dataLength = (*env)->GetArrayLength(env, data);
		room->netBytes += dataLength;
		jbyteArray frame = (*env)->NewByteArray(env, frameSize);
		jbyte *pcm = malloc(frameSize);
		for (; frame != NULL && pcm != NULL && taken + frameSize <= dataLength; taken += frameSize)
		{
			(*env)->GetByteArrayRegion(env, data, taken, frameSize, pcm);
			(*env)->SetByteArrayRegion(env, frame, 0, frameSize, pcm);
			SendAudio(env, room, frame, frameSize, NULL, 0);
			if ((*env)->ExceptionCheck(env))
				break;
		}
		free(pcm);
		if (frame != NULL)
			(*env)->DeleteLocalRef(env, frame);
	}
	Unlock();
	return taken;
}

JNIEXPORT jint JNICALL Java_com_NordaTra_AVModule_AVAddAudioDataEx(JNIEnv *env, jobject thiz, jint handle, jbyteArray data, jint dataLength, jbyteArray outData, jint outDataLength)
{
	Room *room = Lock(handle);
	if (room == NULL)
		return 0;
	jint taken = 0;
	if (room->haveInput && room->inputAudio && data != NULL && dataLength > 0)
	{
		room->netBytes += dataLength;
		SendAudio(env, room, data, dataLength, outData, outData != NULL ? outDataLength : 0);
		taken = dataLength;
	}
	Unlock();
	return taken;
}

JNIEXPORT jint JNICALL Java_com_NordaTra_AVModule_AVAddVideoData(JNIEnv *env, jobject thiz, jint handle, jbyteArray data, jint length, jint nEncode, jint nIFrame)
{
	Room *room = Lock(handle);
	if (room == NULL)
		return 0;
	jint taken = 0;
	if (room->haveInput && data != NULL)
	{
		room->netBytes += length;
		for (int i = 0; i < room->outputCount; i++)
		{
			if (room->outputs[i].video == 0)
				continue;
			(*env)->CallStaticVoidMethod(env, room->cls, room->onVideo, room->module, room->outputs[i].userid, data, length);
			if ((*env)->ExceptionCheck(env))
				break;
		}
		taken = length;
	}
	Unlock();
	return taken;
}

JNIEXPORT void JNICALL Java_com_NordaTra_AVModule_AVSetNS(JNIEnv *env, jobject thiz, jint handle, jint nStatus)
{
	Room *room = Lock(handle);
	if (room == NULL)
		return;
	room->ns = nStatus;
	Unlock();
}

JNIEXPORT void JNICALL Java_com_NordaTra_AVModule_AVSetBaseInfo(JNIEnv *env, jobject thiz, jint handle, jstring szServerIP, jint port, jint roomid, jint userid, jint bufferTime)
{
	Room *room = Lock(handle);
	if (room == NULL)
		return;
	KeepBaseInfo(env, room, szServerIP, port, roomid, userid, bufferTime);
	Unlock();
}

JNIEXPORT void JNICALL Java_com_NordaTra_AVModule_AVSetInputAudioStatus(JNIEnv *env, jobject thiz, jint handle, jint nStatus)
{
	Room *room = Lock(handle);
	if (room == NULL)
		return;
	room->inputAudio = nStatus;
	Unlock();
}

JNIEXPORT void JNICALL Java_com_NordaTra_AVModule_AVSetRotateAngle(JNIEnv *env, jobject thiz, jint handle, jint nRotateAngle)
{
	Room *room = Lock(handle);
	if (room == NULL)
		return;
	room->rotateAngle = nRotateAngle;
	Unlock();
}

JNIEXPORT void JNICALL Java_com_NordaTra_AVModule_AVReSetVideoResolution(JNIEnv *env, jobject thiz, jint handle, jint nUserID, jint nDisplayWidth, jint nDisplayHeight)
{
	Room *room = Lock(handle);
	if (room == NULL)
		return;
	room->resetUser = nUserID;
	room->displayWidth = nDisplayWidth;
	room->displayHeight = nDisplayHeight;
	Unlock();
}
