/*
 * Stand-in for the native library "usbdfu" that quasalor.stm32upb.dfu.usb.USBDFUWrapper loads: not
 * part of the product. Each JNI function hands the work on to Debian's dfu-util, run as a child
 * process on alternate setting 0 (the STM32 internal flash), and turns its outcome into
 * USBDFUWrapper's RETURN_* codes. The percentages of dfu-util's Download/Upload bars go to
 * USBDFUWrapper.setProgress. When the environment variable USBDFU_DFU_UTIL is set, its command line
 * is run in dfu-util's place (e.g. the device stand-in stubs/stm32-dfu-util.sh FOLDER).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/wait.h>

#define RETURN_OK 0
#define RETURN_NO_DEVICE_FOUND -1
#define RETURN_TOO_MANY_DEVICE -2
#define RETURN_CONNECTION_FAILED -3
#define RETURN_LIBUSB_ERROR -4
#define RETURN_WRONG_PARAMETER -5
#define RETURN_DFU_ERROR -6
#define RETURN_FILE_ERROR -7
#define RETURN_TRANSFER_ERROR -8
#define RETURN_UNKNOWN -99

/* Last percentage passed to setProgress, or -1. */
static int progress;

static void setProgress(JNIEnv *env, jobject obj, int value)
{
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), "setProgress", "(I)V");

	progress = value;
	(*env)->CallVoidMethod(env, obj, m, value);
}

/*
 * Runs "dfu-util args" (or "$USBDFU_DFU_UTIL args") and returns its RETURN_* code. When obj is not
 * NULL, the progress bars are passed on. The output goes into out (size bytes) when out is not NULL.
 */
static int dfuutil(JNIEnv *env, jobject obj, const char *args, char *out, size_t size)
{
	char cmd[4096], line[512];
	size_t len = 0, n = 0;
	int c, status;
	const char *prog = getenv("USBDFU_DFU_UTIL");
	FILE *p;

	snprintf(cmd, sizeof cmd, "%s %s 2>&1", prog != NULL ? prog : "dfu-util", args);
	p = popen(cmd, "r");
	if (p == NULL)
		return RETURN_UNKNOWN;
	line[0] = 0;
	while ((c = fgetc(p)) != EOF) {
		if (out != NULL && len < size - 1)
			out[len++] = c;
		if (c == '\r' || c == '\n') {
			n = 0;
		} else if (n < sizeof line - 1) {
			line[n++] = c;
			line[n] = 0;
		}
		/* a bar reads "Download\t[=====    ]  45%    14336 bytes" */
		if (c == '%' && obj != NULL && (strncmp(line, "Download", 8) == 0 || strncmp(line, "Upload", 6) == 0)) {
			char *d = line + n - 1;
			while (d > line && d[-1] >= '0' && d[-1] <= '9')
				d--;
			if (atoi(d) != progress)
				setProgress(env, obj, atoi(d));
		}
	}
	if (out != NULL)
		out[len] = 0;
	status = pclose(p);
	if (status == -1 || !WIFEXITED(status))
		return RETURN_UNKNOWN;
	/* dfu-util exits with the sysexits.h codes */
	switch (WEXITSTATUS(status)) {
	case 0:
		return RETURN_OK;
	case 64:
		return RETURN_WRONG_PARAMETER;
	case 65:
	case 66:
	case 73:
		return RETURN_FILE_ERROR;
	case 74:
		return RETURN_TRANSFER_ERROR;
	case 76:
		return RETURN_DFU_ERROR;
	default:
		return RETURN_UNKNOWN;
	}
}

/* Counts the DFU devices that "dfu-util -l" lists: each has its own path="...", one line per alt. */
JNIEXPORT jint JNICALL Java_quasalor_stm32upb_dfu_usb_USBDFUWrapper_initDFU(JNIEnv *env, jobject obj)
{
	static char out[65536];
	char first[64] = "";
	char *line, *path;
	int ret = dfuutil(env, NULL, "-l", out, sizeof out);

	if (ret != RETURN_OK)
		return RETURN_LIBUSB_ERROR;
	for (line = strtok(out, "\n"); line != NULL; line = strtok(NULL, "\n")) {
		if (strncmp(line, "Found DFU:", 10) != 0 || (path = strstr(line, "path=\"")) == NULL)
			continue;
		path[strcspn(path + 6, "\"") + 6] = 0;
		if (first[0] == 0)
			snprintf(first, sizeof first, "%s", path);
		else if (strcmp(first, path) != 0)
			return RETURN_TOO_MANY_DEVICE;
	}
	return first[0] == 0 ? RETURN_NO_DEVICE_FOUND : RETURN_OK;
}

/* Writes length bytes of data (at most the array's length) to the flash at address. */
JNIEXPORT jint JNICALL Java_quasalor_stm32upb_dfu_usb_USBDFUWrapper_downloadFile(JNIEnv *env, jobject obj, jint address, jbyteArray data, jint length)
{
	char file[] = "/tmp/usbdfu-XXXXXX", args[256];
	jsize n = (*env)->GetArrayLength(env, data);
	jbyte *buf;
	FILE *f;
	int fd, ret;

	if (length < 0)
		return RETURN_WRONG_PARAMETER;
	if (length < n)
		n = length;
	fd = mkstemp(file);
	if (fd < 0 || (f = fdopen(fd, "wb")) == NULL)
		return RETURN_FILE_ERROR;
	buf = (*env)->GetByteArrayElements(env, data, NULL);
	ret = fwrite(buf, 1, n, f) == (size_t)n;
	(*env)->ReleaseByteArrayElements(env, data, buf, JNI_ABORT);
	if (fclose(f) != 0 || !ret) {
		unlink(file);
		return RETURN_FILE_ERROR;
	}
	progress = -1;
	setProgress(env, obj, 0);
	snprintf(args, sizeof args, "-a 0 -s 0x%08x -D %s", (unsigned)address, file);
	ret = dfuutil(env, obj, args, NULL, 0);
	unlink(file);
	if (ret == RETURN_OK && progress < 100)
		setProgress(env, obj, 100);
	return ret;
}

/* Reads length bytes of the flash at address into data. */
JNIEXPORT jint JNICALL Java_quasalor_stm32upb_dfu_usb_USBDFUWrapper_uploadFile(JNIEnv *env, jobject obj, jint address, jbyteArray data, jint length)
{
	char dir[] = "/tmp/usbdfu-XXXXXX", file[64], args[256];
	jbyte *buf;
	FILE *f;
	int ret;

	if (length < 0 || length > (*env)->GetArrayLength(env, data))
		return RETURN_WRONG_PARAMETER;
	if (mkdtemp(dir) == NULL)
		return RETURN_FILE_ERROR;
	/* dfu-util does not overwrite an upload file, so it gets a new one */
	snprintf(file, sizeof file, "%s/upload.bin", dir);
	progress = -1;
	setProgress(env, obj, 0);
	snprintf(args, sizeof args, "-a 0 -s 0x%08x:%d -U %s", (unsigned)address, (int)length, file);
	ret = dfuutil(env, obj, args, NULL, 0);
	if (ret == RETURN_OK) {
		f = fopen(file, "rb");
		if (f == NULL) {
			ret = RETURN_FILE_ERROR;
		} else {
			buf = (*env)->GetByteArrayElements(env, data, NULL);
			if (fread(buf, 1, length, f) != (size_t)length)
				ret = RETURN_TRANSFER_ERROR;
			(*env)->ReleaseByteArrayElements(env, data, buf, 0);
			fclose(f);
		}
	}
	unlink(file);
	rmdir(dir);
	if (ret == RETURN_OK && progress < 100)
		setProgress(env, obj, 100);
	return ret;
}

/* Leaves DFU mode and starts the code at address (DfuSe "leave"). */
JNIEXPORT jint JNICALL Java_quasalor_stm32upb_dfu_usb_USBDFUWrapper_gotoApplication(JNIEnv *env, jobject obj, jint address)
{
	char args[64];

	snprintf(args, sizeof args, "-a 0 -s 0x%08x:leave", (unsigned)address);
	return dfuutil(env, NULL, args, NULL, 0);
}

/* Runs dfu-util with the given arguments. */
JNIEXPORT jint JNICALL Java_quasalor_stm32upb_dfu_usb_USBDFUWrapper_runCommand(JNIEnv *env, jobject obj, jstring command)
{
	const char *args = (*env)->GetStringUTFChars(env, command, NULL);
	int ret = dfuutil(env, NULL, args, NULL, 0);

	(*env)->ReleaseStringUTFChars(env, command, args);
	return ret;
}
