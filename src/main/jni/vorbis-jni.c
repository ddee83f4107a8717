/*
 * Native Ogg Vorbis codec of jp.zallalix.WaZapp.Play (System.loadLibrary("vorbis-jni")).
 *
 * PCM is always 16-bit signed little-endian, channels interleaved.
 *
 * Decoder (convertOggToPCMJNI*): one decoder per process, shared by every Play object and guarded
 * by a lock, because Play's decode thread reads while its writer thread asks for the playing time.
 * Each StartofMemory closes any stream still open and must be paired with End.
 *   StartofMemory(data, len)                   1 on success, negative (vorbisfile's OV_* code or -1)
 *                                              when the data is not Ogg Vorbis
 *   End()                                      0; closes the stream (safe when nothing is open)
 *   GetCH(), GetFS()                           channels, sample rate in Hz (0 when nothing is open)
 *   GetTotalPCMSize()                          length in PCM frames (samples per channel)
 *   GetTotalTime(), GetPlayingTime()           length and read position in seconds
 *   Update(buf, len)                           fills buf with up to len bytes of PCM (whole frames)
 *                                              and returns the byte count; 0 at the end of the stream
 *   SetSeekTime(seconds), SetSeekPCM(frames)   0 on success, negative on failure; a position at or
 *                                              past the end makes the next Update return 0
 *
 * Encoder (convertPCMToOggJNI*): one encoder per process. Input is stereo PCM (Play.makeRingTon
 * accepts only stereo sources; Record duplicates its mono capture into both channels).
 *   Start(fout_name, fs, quality)  1 on success; -1 if libvorbisenc refuses the sample rate fs,
 *                                  -2 if the file cannot be created. quality is Vorbis VBR quality,
 *                                  -0.1 (smallest) to 1.0
 *   Update(pcm, pcm_len, fin_flg)  encodes pcm_len bytes and returns them; fin_flg 1 marks the last
 *                                  chunk and ends the Ogg stream. -1 when no encoder is open
 *   End()                          ends the stream if fin_flg never came, closes the file; 0, or -1
 *                                  when no encoder is open
 *
 * Vorbis_Cut(in, len, fout_name, mode, unKbps, st_time) re-encodes the part of the Ogg data from
 * st_time seconds to the end into fout_name: about unKbps kbit/s when unKbps > 0 and libvorbisenc
 * allows it, else VBR quality 0.1. mode is not used. 0 on success, negative on failure.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <pthread.h>
#include <vorbis/codec.h>
#include <vorbis/vorbisenc.h>
#define OV_EXCLUDE_STATIC_CALLBACKS
#include <vorbis/vorbisfile.h>

#define FN(name) Java_jp_zallalix_WaZapp_Play_##name

/* ---------------------------------------------------------------- Ogg data held in memory */

typedef struct {
	unsigned char *data;
	long len;
	long pos;
} MemSource;

static size_t mem_read(void *ptr, size_t size, size_t nmemb, void *src)
{
	MemSource *m = src;
	size_t n;
	if (size == 0) {
		return 0;
	}
	n = (size_t)(m->len - m->pos) / size;
	if (n > nmemb) {
		n = nmemb;
	}
	memcpy(ptr, m->data + m->pos, n * size);
	m->pos += (long)(n * size);
	return n;
}

static int mem_seek(void *src, ogg_int64_t offset, int whence)
{
	MemSource *m = src;
	ogg_int64_t pos;
	switch (whence) {
	case SEEK_SET: pos = offset; break;
	case SEEK_CUR: pos = m->pos + offset; break;
	case SEEK_END: pos = m->len + offset; break;
	default: return -1;
	}
	if (pos < 0 || pos > m->len) {
		return -1;
	}
	m->pos = (long)pos;
	return 0;
}

static long mem_tell(void *src)
{
	return ((MemSource *)src)->pos;
}

static const ov_callbacks mem_callbacks = { mem_read, mem_seek, NULL, mem_tell };

/* Copies len bytes of a Java array (at most its length) into m. Returns 0 on success. */
static int mem_copy(JNIEnv *env, jbyteArray array, jint len, MemSource *m)
{
	jsize cap;
	m->data = NULL;
	m->len = 0;
	m->pos = 0;
	if (array == NULL || len <= 0) {
		return -1;
	}
	cap = (*env)->GetArrayLength(env, array);
	if (len > cap) {
		len = cap;
	}
	m->data = malloc((size_t)len);
	if (m->data == NULL) {
		return -1;
	}
	(*env)->GetByteArrayRegion(env, array, 0, len, (jbyte *)m->data);
	m->len = len;
	return 0;
}

/* ---------------------------------------------------------------- decoder */

static pthread_mutex_t dec_lock = PTHREAD_MUTEX_INITIALIZER;
static OggVorbis_File dec_vf;
static MemSource dec_mem;
static int dec_open = 0;
/* Set by a seek to or past the end: the next Update returns 0. */
static int dec_at_end = 0;

static void dec_close(void)
{
	if (dec_open) {
		ov_clear(&dec_vf);
		dec_open = 0;
	}
	free(dec_mem.data);
	dec_mem.data = NULL;
	dec_mem.len = 0;
	dec_at_end = 0;
}

JNIEXPORT jint JNICALL FN(convertOggToPCMJNIStartofMemory)(JNIEnv *env, jobject thiz,
		jbyteArray audioBuffer, jint len)
{
	int ret = -1;
	pthread_mutex_lock(&dec_lock);
	dec_close();
	if (mem_copy(env, audioBuffer, len, &dec_mem) == 0) {
		ret = ov_open_callbacks(&dec_mem, &dec_vf, NULL, 0, mem_callbacks);
		if (ret == 0) {
			dec_open = 1;
			ret = 1;
		} else {
			dec_close();
		}
	}
	pthread_mutex_unlock(&dec_lock);
	return ret;
}

JNIEXPORT jint JNICALL FN(convertOggToPCMJNIEnd)(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&dec_lock);
	dec_close();
	pthread_mutex_unlock(&dec_lock);
	return 0;
}

JNIEXPORT jint JNICALL FN(convertOggToPCMJNIGetCH)(JNIEnv *env, jobject thiz)
{
	jint ch = 0;
	pthread_mutex_lock(&dec_lock);
	if (dec_open) {
		ch = ov_info(&dec_vf, -1)->channels;
	}
	pthread_mutex_unlock(&dec_lock);
	return ch;
}

JNIEXPORT jint JNICALL FN(convertOggToPCMJNIGetFS)(JNIEnv *env, jobject thiz)
{
	jint fs = 0;
	pthread_mutex_lock(&dec_lock);
	if (dec_open) {
		fs = (jint)ov_info(&dec_vf, -1)->rate;
	}
	pthread_mutex_unlock(&dec_lock);
	return fs;
}

JNIEXPORT jint JNICALL FN(convertOggToPCMJNIGetTotalPCMSize)(JNIEnv *env, jobject thiz)
{
	ogg_int64_t total = 0;
	pthread_mutex_lock(&dec_lock);
	if (dec_open) {
		total = ov_pcm_total(&dec_vf, -1);
	}
	pthread_mutex_unlock(&dec_lock);
	return total > 0 ? (jint)total : 0;
}

JNIEXPORT jdouble JNICALL FN(convertOggToPCMJNIGetTotalTime)(JNIEnv *env, jobject thiz)
{
	double total = 0;
	pthread_mutex_lock(&dec_lock);
	if (dec_open) {
		total = ov_time_total(&dec_vf, -1);
	}
	pthread_mutex_unlock(&dec_lock);
	return total > 0 ? total : 0;
}

JNIEXPORT jdouble JNICALL FN(convertOggToPCMJNIGetPlayingTime)(JNIEnv *env, jobject thiz)
{
	double now = 0;
	pthread_mutex_lock(&dec_lock);
	if (dec_open) {
		now = dec_at_end ? ov_time_total(&dec_vf, -1) : ov_time_tell(&dec_vf);
	}
	pthread_mutex_unlock(&dec_lock);
	return now > 0 ? now : 0;
}

JNIEXPORT jint JNICALL FN(convertOggToPCMJNIUpdate)(JNIEnv *env, jobject thiz,
		jbyteArray audioBuffer, jint len)
{
	jint done = 0;
	jbyte *buf;
	if (audioBuffer == NULL || len <= 0) {
		return 0;
	}
	if (len > (*env)->GetArrayLength(env, audioBuffer)) {
		len = (*env)->GetArrayLength(env, audioBuffer);
	}
	pthread_mutex_lock(&dec_lock);
	if (dec_open && !dec_at_end) {
		buf = (*env)->GetByteArrayElements(env, audioBuffer, NULL);
		if (buf != NULL) {
			while (done < len) {
				int section;
				long n = ov_read(&dec_vf, (char *)buf + done, len - done, 0, 2, 1, &section);
				if (n == OV_HOLE) {
					continue;
				}
				if (n <= 0) {
					break;
				}
				done += (jint)n;
			}
			(*env)->ReleaseByteArrayElements(env, audioBuffer, buf, 0);
		}
	}
	pthread_mutex_unlock(&dec_lock);
	return done;
}

JNIEXPORT jint JNICALL FN(convertOggToPCMJNISetSeekTime)(JNIEnv *env, jobject thiz, jdouble time)
{
	int ret = -1;
	pthread_mutex_lock(&dec_lock);
	if (dec_open) {
		if (time >= ov_time_total(&dec_vf, -1)) {
			dec_at_end = 1;
			ret = 0;
		} else {
			ret = ov_time_seek(&dec_vf, time > 0 ? time : 0);
			dec_at_end = 0;
		}
	}
	pthread_mutex_unlock(&dec_lock);
	return ret;
}

JNIEXPORT jint JNICALL FN(convertOggToPCMJNISetSeekPCM)(JNIEnv *env, jobject thiz, jint pcm)
{
	int ret = -1;
	pthread_mutex_lock(&dec_lock);
	if (dec_open) {
		if (pcm >= ov_pcm_total(&dec_vf, -1)) {
			dec_at_end = 1;
			ret = 0;
		} else {
			ret = ov_pcm_seek(&dec_vf, pcm > 0 ? pcm : 0);
			dec_at_end = 0;
		}
	}
	pthread_mutex_unlock(&dec_lock);
	return ret;
}

/* ---------------------------------------------------------------- encoder */

typedef struct {
	FILE *out;
	int channels;
	int ended;
	ogg_stream_state os;
	vorbis_info vi;
	vorbis_comment vc;
	vorbis_dsp_state vd;
	vorbis_block vb;
} Encoder;

static void enc_pages(Encoder *e, int flush)
{
	ogg_page og;
	while (flush ? ogg_stream_flush(&e->os, &og) : ogg_stream_pageout(&e->os, &og)) {
		fwrite(og.header, 1, (size_t)og.header_len, e->out);
		fwrite(og.body, 1, (size_t)og.body_len, e->out);
	}
}

/* Opens path for a stream at about bitrate bit/s when bitrate > 0, else VBR at quality. */
static int enc_open(Encoder *e, const char *path, int channels, long rate, float quality,
		long bitrate)
{
	ogg_packet header, comment, code;
	int ret = -1;
	memset(e, 0, sizeof(*e));
	vorbis_info_init(&e->vi);
	if (bitrate > 0) {
		ret = vorbis_encode_init(&e->vi, channels, rate, -1, bitrate, -1);
		if (ret != 0) {
			vorbis_info_clear(&e->vi);
			vorbis_info_init(&e->vi);
		}
	}
	if (ret != 0 && vorbis_encode_init_vbr(&e->vi, channels, rate, quality) != 0) {
		vorbis_info_clear(&e->vi);
		return -1;
	}
	e->out = fopen(path, "wb");
	if (e->out == NULL) {
		vorbis_info_clear(&e->vi);
		return -2;
	}
	e->channels = channels;
	vorbis_comment_init(&e->vc);
	vorbis_analysis_init(&e->vd, &e->vi);
	vorbis_block_init(&e->vd, &e->vb);
	ogg_stream_init(&e->os, (int)(time(NULL) ^ (long)(size_t)e ^ rand()));
	vorbis_analysis_headerout(&e->vd, &e->vc, &header, &comment, &code);
	ogg_stream_packetin(&e->os, &header);
	ogg_stream_packetin(&e->os, &comment);
	ogg_stream_packetin(&e->os, &code);
	enc_pages(e, 1);
	return 1;
}

static void enc_drain(Encoder *e)
{
	ogg_packet op;
	while (vorbis_analysis_blockout(&e->vd, &e->vb) == 1) {
		vorbis_analysis(&e->vb, NULL);
		vorbis_bitrate_addblock(&e->vb);
		while (vorbis_bitrate_flushpacket(&e->vd, &op)) {
			ogg_stream_packetin(&e->os, &op);
			enc_pages(e, 0);
		}
	}
}

/* Encodes the whole frames of bytes of 16-bit little-endian interleaved PCM. */
static void enc_write(Encoder *e, const unsigned char *pcm, long bytes)
{
	long frames = bytes / (2 * e->channels);
	while (frames > 0) {
		int n = frames > 1024 ? 1024 : (int)frames;
		float **buf = vorbis_analysis_buffer(&e->vd, n);
		int i, c;
		for (i = 0; i < n; i++) {
			for (c = 0; c < e->channels; c++) {
				buf[c][i] = (short)(pcm[0] | (pcm[1] << 8)) / 32768.f;
				pcm += 2;
			}
		}
		vorbis_analysis_wrote(&e->vd, n);
		enc_drain(e);
		frames -= n;
	}
}

static void enc_finish(Encoder *e)
{
	if (!e->ended) {
		vorbis_analysis_wrote(&e->vd, 0);
		enc_drain(e);
		enc_pages(e, 1);
		e->ended = 1;
	}
}

static void enc_close(Encoder *e)
{
	enc_finish(e);
	ogg_stream_clear(&e->os);
	vorbis_block_clear(&e->vb);
	vorbis_dsp_clear(&e->vd);
	vorbis_comment_clear(&e->vc);
	vorbis_info_clear(&e->vi);
	fclose(e->out);
	e->out = NULL;
}

static pthread_mutex_t enc_lock = PTHREAD_MUTEX_INITIALIZER;
static Encoder enc;
static int enc_is_open = 0;

JNIEXPORT jint JNICALL FN(convertPCMToOggJNIStart)(JNIEnv *env, jobject thiz, jstring fout_name,
		jint fs, jfloat quality)
{
	const char *path;
	int ret;
	if (fout_name == NULL) {
		return -2;
	}
	path = (*env)->GetStringUTFChars(env, fout_name, NULL);
	if (path == NULL) {
		return -2;
	}
	pthread_mutex_lock(&enc_lock);
	if (enc_is_open) {
		enc_close(&enc);
		enc_is_open = 0;
	}
	ret = enc_open(&enc, path, 2, fs, quality, 0);
	enc_is_open = (ret == 1);
	pthread_mutex_unlock(&enc_lock);
	(*env)->ReleaseStringUTFChars(env, fout_name, path);
	return ret;
}

JNIEXPORT jint JNICALL FN(convertPCMToOggJNIUpdate)(JNIEnv *env, jobject thiz,
		jbyteArray audioBuffer, jint pcm_len, jint fin_flg)
{
	jint ret = -1;
	pthread_mutex_lock(&enc_lock);
	if (enc_is_open) {
		ret = 0;
		if (audioBuffer != NULL && pcm_len > 0 && !enc.ended) {
			jbyte *buf;
			if (pcm_len > (*env)->GetArrayLength(env, audioBuffer)) {
				pcm_len = (*env)->GetArrayLength(env, audioBuffer);
			}
			buf = (*env)->GetByteArrayElements(env, audioBuffer, NULL);
			if (buf != NULL) {
				enc_write(&enc, (const unsigned char *)buf, pcm_len);
				(*env)->ReleaseByteArrayElements(env, audioBuffer, buf, JNI_ABORT);
				ret = pcm_len;
			}
		}
		if (fin_flg == 1) {
			enc_finish(&enc);
		}
	}
	pthread_mutex_unlock(&enc_lock);
	return ret;
}

JNIEXPORT jint JNICALL FN(convertPCMToOggJNIEnd)(JNIEnv *env, jobject thiz)
{
	jint ret = -1;
	pthread_mutex_lock(&enc_lock);
	if (enc_is_open) {
		enc_close(&enc);
		enc_is_open = 0;
		ret = 0;
	}
	pthread_mutex_unlock(&enc_lock);
	return ret;
}

/* ---------------------------------------------------------------- cut */

JNIEXPORT jint JNICALL FN(Vorbis_1Cut)(JNIEnv *env, jobject thiz, jbyteArray pInBuff, jint nInLen,
		jstring fout_name, jint mode, jint unKbps, jdouble st_time)
{
	MemSource mem;
	OggVorbis_File in;
	Encoder out;
	vorbis_info *info;
	const char *path;
	char pcm[8192];
	long n;
	int section, ret;
	if (fout_name == NULL || mem_copy(env, pInBuff, nInLen, &mem) != 0) {
		return -1;
	}
	if (ov_open_callbacks(&mem, &in, NULL, 0, mem_callbacks) != 0) {
		free(mem.data);
		return -1;
	}
	ret = -3;
	if (st_time <= 0 || ov_time_seek(&in, st_time) == 0) {
		info = ov_info(&in, -1);
		path = (*env)->GetStringUTFChars(env, fout_name, NULL);
		ret = path == NULL ? -2
				: enc_open(&out, path, info->channels, info->rate, 0.1f, unKbps * 1000L);
		if (path != NULL) {
			(*env)->ReleaseStringUTFChars(env, fout_name, path);
		}
		if (ret == 1) {
			while ((n = ov_read(&in, pcm, sizeof(pcm), 0, 2, 1, &section)) != 0) {
				if (n > 0) {
					enc_write(&out, (unsigned char *)pcm, n);
				} else if (n != OV_HOLE) {
					break;
				}
			}
			enc_close(&out);
			ret = 0;
		}
	}
	ov_clear(&in);
	free(mem.data);
	return ret;
}
