/*
 * Stand-in for the native library "ftdi_wrapper" that quasalor.ftdi.wrapper.FtdiManager loads:
 * not part of the product. Its six JNI functions hand on to Debian's libftdi1 and return
 * libftdi1's own result codes, which are the codes FtdiManager's exceptions name (-3 "usb device
 * not found" when no FTDI chip is attached). -666 means no ftdi context could be made.
 * When FTDI_DEVICE_SOCKET names a Unix socket, they talk to the FT245 stand-in listening there
 * (stubs.Ft245) instead: each request is an opcode ('O' open, 'B' set bit mode, 'W' write, 'R' read
 * pins) and two 16-bit arguments, each answer libftdi1's result and the pins; a lost socket gives -1.
 */
#include <jni.h>
#include <ftdi.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/socket.h>
#include <sys/un.h>

static struct ftdi_context *ftdi = NULL;
/* The socket to the stand-in, or -1 (libftdi1). */
static int device = -1;

static int request(char op, int a, int b, unsigned char *pins)
{
	unsigned char req[5] = {op, a >> 8, a, b >> 8, b}, ans[2];

	if (write(device, req, 5) != 5 || recv(device, ans, 2, MSG_WAITALL) != 2)
		return -1;
	if (pins != NULL)
		*pins = ans[1];
	return (signed char)ans[0];
}

JNIEXPORT jint JNICALL Java_quasalor_ftdi_wrapper_FtdiManager_ftdi_1open(JNIEnv *env, jobject obj, jint vendorId, jint productId)
{
	int ret;
	struct sockaddr_un addr = {AF_UNIX};

	if (getenv("FTDI_DEVICE_SOCKET") != NULL) {
		strncpy(addr.sun_path, getenv("FTDI_DEVICE_SOCKET"), sizeof(addr.sun_path) - 1);
		device = socket(AF_UNIX, SOCK_STREAM, 0);
		ret = connect(device, (struct sockaddr *)&addr, sizeof(addr)) < 0 ? -3 : request('O', vendorId, productId, NULL);
		if (ret < 0) {
			close(device);
			device = -1;
		}
		return ret;
	}
	ftdi = ftdi_new();
	if (ftdi == NULL)
		return -666;
	ret = ftdi_usb_open(ftdi, vendorId, productId);
	if (ret < 0) {
		ftdi_free(ftdi);
		ftdi = NULL;
	}
	return ret;
}

JNIEXPORT jint JNICALL Java_quasalor_ftdi_wrapper_FtdiManager_ftdi_1set_1bitbang_1mode(JNIEnv *env, jobject obj, jbyte bitMask, jbyte mode)
{
	/* Both Java callers pass mode 0 meaning bit-bang; 0 is BITMODE_RESET in libftdi1. */
	unsigned char bitmode = mode == 0 ? BITMODE_BITBANG : (unsigned char)mode;

	if (device >= 0)
		return request('B', (unsigned char)bitMask, bitmode, NULL);
	return ftdi_set_bitmode(ftdi, (unsigned char)bitMask, bitmode);
}

JNIEXPORT jint JNICALL Java_quasalor_ftdi_wrapper_FtdiManager_ftdi_1read_1pins(JNIEnv *env, jobject obj, jbyteArray value, jint offset, jint length)
{
	unsigned char pins;
	int ret = device >= 0 ? request('R', 0, 0, &pins) : ftdi_read_pins(ftdi, &pins);

	if (ret >= 0)
		(*env)->SetByteArrayRegion(env, value, offset, 1, (jbyte *)&pins);
	return ret;
}

JNIEXPORT jint JNICALL Java_quasalor_ftdi_wrapper_FtdiManager_ftdi_1write(JNIEnv *env, jobject obj, jbyte value)
{
	unsigned char data = (unsigned char)value;

	if (device >= 0)
		return request('W', data, 0, NULL);
	return ftdi_write_data(ftdi, &data, 1);
}

JNIEXPORT jint JNICALL Java_quasalor_ftdi_wrapper_FtdiManager_ftdi_1disable_1bitbang_1mode(JNIEnv *env, jobject obj)
{
	if (device >= 0)
		return request('B', 0, BITMODE_RESET, NULL);
	return ftdi_disable_bitbang(ftdi);
}

JNIEXPORT jint JNICALL Java_quasalor_ftdi_wrapper_FtdiManager_ftdi_1close(JNIEnv *env, jobject obj)
{
	int ret;

	if (device >= 0) {
		ret = close(device);
		device = -1;
		return ret;
	}
	ret = ftdi_usb_close(ftdi);

	if (ret >= 0) {
		ftdi_free(ftdi);
		ftdi = NULL;
	}
	return ret;
}
