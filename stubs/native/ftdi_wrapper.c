/*
 * Stand-in for the native library "ftdi_wrapper" that quasalor.ftdi.wrapper.FtdiManager loads:
 * not part of the product. Its six JNI functions hand on to Debian's libftdi1 and return
 * libftdi1's own result codes, which are the codes FtdiManager's exceptions name (-3 "usb device
 * not found" when no FTDI chip is attached). -666 means no ftdi context could be made.
 */
#include <jni.h>
#include <ftdi.h>

static struct ftdi_context *ftdi = NULL;

JNIEXPORT jint JNICALL Java_quasalor_ftdi_wrapper_FtdiManager_ftdi_1open(JNIEnv *env, jobject obj, jint vendorId, jint productId)
{
	int ret;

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
	return ftdi_set_bitmode(ftdi, (unsigned char)bitMask, (unsigned char)mode);
}

JNIEXPORT jint JNICALL Java_quasalor_ftdi_wrapper_FtdiManager_ftdi_1read_1pins(JNIEnv *env, jobject obj, jbyteArray value, jint offset, jint length)
{
	unsigned char pins;
	int ret = ftdi_read_pins(ftdi, &pins);

	if (ret >= 0)
		(*env)->SetByteArrayRegion(env, value, offset, 1, (jbyte *)&pins);
	return ret;
}

JNIEXPORT jint JNICALL Java_quasalor_ftdi_wrapper_FtdiManager_ftdi_1write(JNIEnv *env, jobject obj, jbyte value)
{
	unsigned char data = (unsigned char)value;

	return ftdi_write_data(ftdi, &data, 1);
}

JNIEXPORT jint JNICALL Java_quasalor_ftdi_wrapper_FtdiManager_ftdi_1disable_1bitbang_1mode(JNIEnv *env, jobject obj)
{
	return ftdi_disable_bitbang(ftdi);
}

JNIEXPORT jint JNICALL Java_quasalor_ftdi_wrapper_FtdiManager_ftdi_1close(JNIEnv *env, jobject obj)
{
	int ret = ftdi_usb_close(ftdi);

	if (ret >= 0) {
		ftdi_free(ftdi);
		ftdi = NULL;
	}
	return ret;
}
