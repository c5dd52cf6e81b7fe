/*
 * The native library "snapshot": VideoList.makeSnapshot(mediafile, ratio, thumbFile).
 * Decodes the frame at ratio x duration of the video with FFmpeg (libavformat, libavcodec,
 * libswscale, libavutil) and writes it to thumbFile as a PNG. Returns 0, or a negative value
 * when anything fails; no file is written then.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <unistd.h>
#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>
#include <libavutil/imgutils.h>

/* Decodes the first frame at or after ratio x duration (the last frame if none is). */
static int decode_frame(const char *path, float ratio, AVFrame *pic)
{
	AVFormatContext *fmt = NULL;
	AVCodecContext *dec = NULL;
	AVPacket *pkt = av_packet_alloc();
	AVFrame *tmp = av_frame_alloc();
	const AVCodec *codec;
	AVStream *st;
	int64_t duration, target;
	int idx, r, eof = 0, done = 0, ret = -1;

	if (!pkt || !tmp || avformat_open_input(&fmt, path, NULL, NULL) < 0)
		goto end;
	ret = -2;
	if (avformat_find_stream_info(fmt, NULL) < 0
			|| (idx = av_find_best_stream(fmt, AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0)) < 0)
		goto end;
	st = fmt->streams[idx];
	ret = -3;
	if (!(codec = avcodec_find_decoder(st->codecpar->codec_id))
			|| !(dec = avcodec_alloc_context3(codec))
			|| avcodec_parameters_to_context(dec, st->codecpar) < 0
			|| avcodec_open2(dec, codec, NULL) < 0)
		goto end;

	duration = fmt->duration != AV_NOPTS_VALUE
		? av_rescale_q(fmt->duration, AV_TIME_BASE_Q, st->time_base)
		: (st->duration != AV_NOPTS_VALUE ? st->duration : 0);
	target = (st->start_time != AV_NOPTS_VALUE ? st->start_time : 0) + (int64_t) (ratio * duration);
	if (target > 0)
		av_seek_frame(fmt, idx, target, AVSEEK_FLAG_BACKWARD);

	while (!done && !eof) {
		if (av_read_frame(fmt, pkt) < 0) {
			eof = 1;
			avcodec_send_packet(dec, NULL);
		} else if (pkt->stream_index == idx) {
			avcodec_send_packet(dec, pkt);
			av_packet_unref(pkt);
		} else {
			av_packet_unref(pkt);
			continue;
		}
		while (!done && (r = avcodec_receive_frame(dec, tmp)) >= 0) {
			av_frame_unref(pic);
			av_frame_move_ref(pic, tmp);
			done = pic->best_effort_timestamp == AV_NOPTS_VALUE || pic->best_effort_timestamp >= target;
		}
	}
	ret = pic->data[0] ? 0 : -4;
end:
	avcodec_free_context(&dec);
	avformat_close_input(&fmt);
	av_frame_free(&tmp);
	av_packet_free(&pkt);
	return ret;
}

/* Converts the frame to RGB and encodes it as one PNG packet. */
static int encode_png(AVFrame *pic, AVPacket *png)
{
	const AVCodec *codec = avcodec_find_encoder(AV_CODEC_ID_PNG);
	AVCodecContext *enc = codec ? avcodec_alloc_context3(codec) : NULL;
	AVFrame *rgb = av_frame_alloc();
	struct SwsContext *sws = NULL;
	int ret = -5;

	if (!enc || !rgb)
		goto end;
	enc->width = rgb->width = pic->width;
	enc->height = rgb->height = pic->height;
	enc->pix_fmt = rgb->format = AV_PIX_FMT_RGB24;
	enc->time_base = (AVRational) { 1, 25 };
	sws = sws_getContext(pic->width, pic->height, pic->format, pic->width, pic->height,
			AV_PIX_FMT_RGB24, SWS_BILINEAR, NULL, NULL, NULL);
	if (!sws || av_frame_get_buffer(rgb, 0) < 0
			|| sws_scale(sws, (const uint8_t * const *) pic->data, pic->linesize, 0, pic->height,
				rgb->data, rgb->linesize) <= 0
			|| avcodec_open2(enc, codec, NULL) < 0
			|| avcodec_send_frame(enc, rgb) < 0
			|| avcodec_receive_packet(enc, png) < 0)
		goto end;
	ret = 0;
end:
	sws_freeContext(sws);
	av_frame_free(&rgb);
	avcodec_free_context(&enc);
	return ret;
}

/* Writes the PNG under a temporary name beside out and renames it, so that the list and the
 * details, which may make and read the same thumbnail at once, never read half a file. */
static int snapshot(const char *path, float ratio, const char *out)
{
	AVFrame *pic = av_frame_alloc();
	AVPacket *png = av_packet_alloc();
	char tmp[4096];
	FILE *f = NULL;
	int fd, ret = -1;

	if (pic && png && (ret = decode_frame(path, ratio, pic)) == 0
			&& (ret = encode_png(pic, png)) == 0) {
		ret = -6;
		if (snprintf(tmp, sizeof tmp, "%s.XXXXXX", out) < (int) sizeof tmp
				&& (fd = mkstemp(tmp)) >= 0 && (f = fdopen(fd, "wb")) == NULL)
			close(fd);
		if (f) {
			if (fwrite(png->data, 1, png->size, f) == (size_t) png->size)
				ret = 0;
			if (fclose(f) != 0 || (ret == 0 && rename(tmp, out) != 0))
				ret = -6;
			if (ret != 0)
				remove(tmp);
		}
	}
	av_packet_free(&png);
	av_frame_free(&pic);
	return ret;
}

JNIEXPORT jint JNICALL Java_nc_zimme_VideoList_makeSnapshot(JNIEnv *env, jclass cls,
		jstring mediafile, jfloat ratio, jstring thumbFile)
{
	const char *path, *out;
	jint ret = -1;

	if (!mediafile || !thumbFile)
		return -1;
	path = (*env)->GetStringUTFChars(env, mediafile, NULL);
	out = (*env)->GetStringUTFChars(env, thumbFile, NULL);
	if (path && out) {
		av_log_set_level(AV_LOG_ERROR);
		ret = snapshot(path, ratio, out);
	}
	if (path)
		(*env)->ReleaseStringUTFChars(env, mediafile, path);
	if (out)
		(*env)->ReleaseStringUTFChars(env, thumbFile, out);
	return ret;
}
