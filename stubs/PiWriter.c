/* Stand-in for the native PiWriter library: PiWriterProxy's native methods over FFmpeg's libavformat. */
#include <jni.h>
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libavutil/time.h>

#define FN(type, name, ...) JNIEXPORT type JNICALL \
	Java_com_pi_piwriterproxy_PiWriterProxy_##name(JNIEnv *e, jobject obj, jlong h, ##__VA_ARGS__)
#define W ((Writer *)(intptr_t)h)

typedef struct { int id; int64_t last; AVCodecParameters *par; } Track;
typedef struct { Track *t; int nt, block, n; char *url; AVFormatContext *fc; int64_t first, start, in, sent; } Writer;

JNIEXPORT jlong JNICALL Java_com_pi_piwriterproxy_PiWriterProxy_create(JNIEnv *e, jobject obj) {
	return (jlong)(intptr_t)av_mallocz(sizeof(Writer));
}

static char *utf(JNIEnv *e, jstring s) {
	const char *c = (*e)->GetStringUTFChars(e, s, NULL);
	char *copy = av_strdup(c);
	(*e)->ReleaseStringUTFChars(e, s, c);
	return copy;
}

static int track(JNIEnv *e, Writer *w, int id, jstring codec, int width, int height, int rate, int channels,
		jbyteArray extra, int len) {
	char *name = utf(e, codec);
	const AVCodecDescriptor *d = avcodec_descriptor_get_by_name(name);
	av_free(name);
	if (!d) return AVERROR(EINVAL);
	AVCodecParameters *p = avcodec_parameters_alloc();
	w->t = av_realloc_array(w->t, w->nt + 1, sizeof *w->t);
	w->t[w->nt++] = (Track){ id, AV_NOPTS_VALUE, p };
	p->codec_type = d->type, p->codec_id = d->id, p->width = width, p->height = height, p->sample_rate = rate;
	av_channel_layout_default(&p->ch_layout, channels);
	if (extra) {
		p->extradata = av_mallocz(len + AV_INPUT_BUFFER_PADDING_SIZE), p->extradata_size = len;
		(*e)->GetByteArrayRegion(e, extra, 0, len, (jbyte *)p->extradata);
	}
	return 0;
}

FN(jint, addVideoTrackInfo, jint id, jstring codec, jint width, jint height, jint fps, jint bitrate,
		jbyteArray extra, jint len) {
	return track(e, W, id, codec, width, height, 0, 0, extra, len);
}

FN(jint, addAudioTrackInfo, jint id, jstring codec, jint samplerate, jint channels, jint bits, jint bitrate,
		jbyteArray extra, jint len) {
	return track(e, W, id, codec, 0, 0, samplerate, channels, extra, len);
}

/* MP4 only: the live outputs are not in this stand-in. */
static int output(JNIEnv *e, Writer *w, jstring type, jstring url, int block) {
	char *s = utf(e, type);
	int mp4 = !strcmp(s, "pi_output_type_mp4");
	av_free(s);
	if (!mp4) return AVERROR(EINVAL);
	av_free(w->url);
	w->url = utf(e, url), w->block = block;
	return 0;
}

FN(jint, addOutput, jstring type, jstring url, jint timeoutMillSec) {
	return output(e, W, type, url, 0);
}

FN(jint, addOutputFile, jstring type, jstring url, jint blockDuration) {
	return output(e, W, type, url, blockDuration);
}

static int start(JNIEnv *e, jobject obj, Writer *w, const char *url) {
	int ret = w->nt ? avformat_alloc_output_context2(&w->fc, NULL, "mp4", url) : AVERROR(EINVAL);
	for (int i = 0; ret >= 0 && i < w->nt; i++)
		ret = avcodec_parameters_copy(avformat_new_stream(w->fc, NULL)->codecpar, w->t[i].par);
	if (ret >= 0) ret = avio_open(&w->fc->pb, url, AVIO_FLAG_WRITE);
	if (ret >= 0 && (ret = avformat_write_header(w->fc, NULL)) < 0) avio_closep(&w->fc->pb);
	if (ret < 0) avformat_free_context(w->fc), w->fc = NULL;
	else /* IWriterStateCallback.WRITER_STATE_RECORD_FILE_NAME */
		(*e)->CallVoidMethod(e, obj, (*e)->GetMethodID(e, (*e)->GetObjectClass(e, obj), "notify",
			"(ILjava/lang/String;)V"), 4001, (*e)->NewStringUTF(e, url));
	w->first = AV_NOPTS_VALUE;
	return ret;
}

FN(jint, close) {
	if (W->fc) {
		av_write_trailer(W->fc);
		avio_closep(&W->fc->pb);
		avformat_free_context(W->fc);
		W->fc = NULL;
	}
	return 0;
}

FN(jint, open) {
	W->start = av_gettime_relative();
	return W->url ? start(e, obj, W, W->url) : AVERROR(EINVAL);
}

FN(jint, write, jint packetType, jint id, jbyteArray data, jint len, jlong pts, jboolean key) {
	Track *t = W->t, *end = t + W->nt;
	while (t < end && t->id != id) t++;
	if (t == end) return AVERROR(EINVAL);
	/* MP4 drops a last packet without duration: the gap since the track's last one. */
	AVPacket p = { .size = len, .pts = pts, .dts = pts, .stream_index = t - W->t, .flags = key ? AV_PKT_FLAG_KEY : 0,
		.duration = t->last == AV_NOPTS_VALUE ? 0 : pts - t->last };
	int ret = 0;
	t->last = pts;
	W->in += len;
	if (W->fc && W->first == AV_NOPTS_VALUE) W->first = pts;
	else if (W->fc && W->block > 0 && key && t->par->codec_type == AVMEDIA_TYPE_VIDEO && pts - W->first >= W->block * 1000LL) {
		/* The next block: _1, _2, ... before the extension. */
		char name[4096], *dot = strrchr(W->url, '.');
		int stem = dot && dot > strrchr(W->url, '/') ? dot - W->url : strlen(W->url);
		snprintf(name, sizeof name, "%.*s_%d%s", stem, W->url, ++W->n, W->url + stem);
		Java_com_pi_piwriterproxy_PiWriterProxy_close(e, obj, h);
		ret = start(e, obj, W, name);
		W->first = pts;
	}
	if (!W->fc) return ret;
	jbyte *buf = (*e)->GetByteArrayElements(e, data, NULL);
	p.data = (uint8_t *)buf;
	av_packet_rescale_ts(&p, (AVRational){ 1, 1000 }, W->fc->streams[p.stream_index]->time_base);
	if ((ret = av_interleaved_write_frame(W->fc, &p)) >= 0) W->sent += len;
	(*e)->ReleaseByteArrayElements(e, data, buf, JNI_ABORT);
	return ret;
}

static jint speed(jlong h, int in) {
	return W && W->start ? (in ? W->in : W->sent) * 1000000 / FFMAX(av_gettime_relative() - W->start, 1) : 0;
}

FN(jint, getSendSpeed) { return speed(h, 0); }

FN(jint, getInInQueueSpeed) { return speed(h, 1); }

FN(jint, destroy) {
	for (int i = 0; i < W->nt; i++) avcodec_parameters_free(&W->t[i].par);
	av_free(W->t), av_free(W->url), av_free(W);
	return 0;
}
