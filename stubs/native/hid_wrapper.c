/*
 * Stand-in for the native library "hid_wrapper" that quasalor.usbhidapi.wrapper.UsbHidDeviceManager
 * loads: not part of the product. Its JNI functions hand on to Debian's libhidapi (hidraw backend).
 * An opened device is kept in a table; its index there is the deviceId of the UsbHidDevice made for
 * it, while enumerated devices get -1 (not open). Return codes are UsbHidDeviceManager's ERROR_*.
 *
 * With HID_STANDIN_PORT set (a TCP port on 127.0.0.1, e.g. of "stubs.UpbDevice ... --hid PORT SN"),
 * enumerate, open by path, close, write and read go to that device stand-in instead: each
 * connection starts with its line "MANUFACTURER\tPRODUCT\tSERIAL\n", then carries 64-byte reports
 * both ways (the written report less its ID byte 0, as hidraw passes it to the device).
 */
#include <jni.h>
#include <hidapi.h>
#include <stdlib.h>
#include <stdio.h>
#include <unistd.h>
#include <poll.h>
#include <arpa/inet.h>
#include <netinet/tcp.h>

#define ERROR_NO_DEVICE -1
#define ERROR_ARGS -2
#define ERROR_WRITE -3
#define ERROR_READ -4
#define ERROR_HIDAPI -5
#define MAX_DEVICES 32

static hid_device *devices[MAX_DEVICES];
static const char *standin;		/* HID_STANDIN_PORT, or NULL */
static int sockets[MAX_DEVICES];	/* connection + 1 of a device opened at the stand-in, 0 if none */

static hid_device *device(jint id)
{
	return (id >= 0 && id < MAX_DEVICES) ? devices[id] : NULL;
}

/* The stand-in connection of an opened device, or -1. */
static int connection(jint id)
{
	return (id >= 0 && id < MAX_DEVICES) ? sockets[id] - 1 : -1;
}

/* hidapi's wide strings (UTF-32 here) as a Java string; NULL becomes "". */
static jstring wide(JNIEnv *env, const wchar_t *s)
{
	jchar buf[512];
	jsize n = 0;

	for (; s != NULL && *s != 0 && n < 510; s++) {
		if (*s > 0xFFFF) {
			buf[n++] = 0xD800 + ((*s - 0x10000) >> 10);
			buf[n++] = 0xDC00 + ((*s - 0x10000) & 0x3FF);
		} else
			buf[n++] = *s;
	}
	return (*env)->NewString(env, buf, n);
}

/* Calls UsbHidDevice's private constructor. */
static jobject make(JNIEnv *env, jint id, struct hid_device_info *info)
{
	jclass cls = (*env)->FindClass(env, "quasalor/usbhidapi/wrapper/UsbHidDevice");
	jmethodID init = (*env)->GetMethodID(env, cls, "<init>",
			"(ISSLjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");

	return (*env)->NewObject(env, cls, init, id, (jshort)info->vendor_id, (jshort)info->product_id,
			(*env)->NewStringUTF(env, info->path ? info->path : ""), wide(env, info->serial_number),
			wide(env, info->manufacturer_string), wide(env, info->product_string));
}

/* Puts an opened device into the table and makes its UsbHidDevice. */
static jobject opened(JNIEnv *env, hid_device *dev)
{
	struct hid_device_info *info;
	jint id;

	if (dev == NULL)
		return NULL;
	for (id = 0; id < MAX_DEVICES && devices[id] != NULL; id++)
		;
	info = hid_get_device_info(dev);
	if (id == MAX_DEVICES || info == NULL) {
		hid_close(dev);
		return NULL;
	}
	devices[id] = dev;
	return make(env, id, info);
}

/*
 * Connects to the stand-in and makes the UsbHidDevice of its first line, with path
 * HID_STANDIN_PORT; keeps the connection as device id when open, else closes it. NULL if none.
 */
static jobject standin_device(JNIEnv *env, int open)
{
	struct sockaddr_in addr = { .sin_family = AF_INET, .sin_port = htons(atoi(standin)), .sin_addr.s_addr = htonl(INADDR_LOOPBACK) };
	struct hid_device_info info = { .path = (char *)standin };
	char line[256], text[3][128] = { "", "", "" };
	wchar_t wtext[3][128];
	int fd = socket(AF_INET, SOCK_STREAM, 0), one = 1, n = 0, i;
	jint id;

	if (connect(fd, (struct sockaddr *)&addr, sizeof(addr)) < 0) {
		close(fd);
		return NULL;
	}
	setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof(one));
	while (n < 255 && read(fd, line + n, 1) == 1 && line[n] != '\n')
		n++;
	line[n] = 0;
	sscanf(line, "%127[^\t]\t%127[^\t]\t%127s", text[0], text[1], text[2]);
	for (i = 0; i < 3; i++)
		mbstowcs(wtext[i], text[i], 128);
	info.manufacturer_string = wtext[0];
	info.product_string = wtext[1];
	info.serial_number = wtext[2];
	for (id = 0; open && id < MAX_DEVICES && sockets[id] != 0; id++)
		;
	if (!open || id == MAX_DEVICES) {
		close(fd);
		return open ? NULL : make(env, -1, &info);
	}
	sockets[id] = fd + 1;
	return make(env, id, &info);
}

JNIEXPORT jint JNICALL Java_quasalor_usbhidapi_wrapper_UsbHidDeviceManager_nativeInitialize(JNIEnv *env, jobject obj)
{
	standin = getenv("HID_STANDIN_PORT");
	if (standin != NULL)
		return 0;
	return hid_init() < 0 ? ERROR_HIDAPI : 0;
}

JNIEXPORT void JNICALL Java_quasalor_usbhidapi_wrapper_UsbHidDeviceManager_nativeDeinitialize(JNIEnv *env, jobject obj)
{
	int i;

	for (i = 0; i < MAX_DEVICES; i++) {
		if (devices[i] != NULL)
			hid_close(devices[i]);
		if (sockets[i] != 0)
			close(sockets[i] - 1);
		devices[i] = NULL;
		sockets[i] = 0;
	}
	hid_exit();
}

JNIEXPORT jobjectArray JNICALL Java_quasalor_usbhidapi_wrapper_UsbHidDeviceManager_nativeEnumerate(JNIEnv *env, jobject obj, jshort vendorId, jshort productId)
{
	struct hid_device_info *list, *info;
	jobjectArray array;
	jsize count = 0;
	jobject one;

	if (standin != NULL) {
		one = standin_device(env, 0);
		array = (*env)->NewObjectArray(env, one != NULL, (*env)->FindClass(env, "quasalor/usbhidapi/wrapper/UsbHidDevice"), NULL);
		if (array != NULL && one != NULL)
			(*env)->SetObjectArrayElement(env, array, 0, one);
		return array;
	}
	list = hid_enumerate((unsigned short)vendorId, (unsigned short)productId);
	for (info = list; info != NULL; info = info->next)
		count++;
	array = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "quasalor/usbhidapi/wrapper/UsbHidDevice"), NULL);
	for (count = 0, info = list; array != NULL && info != NULL; info = info->next)
		(*env)->SetObjectArrayElement(env, array, count++, make(env, -1, info));
	hid_free_enumeration(list);
	return array;
}

JNIEXPORT jobject JNICALL Java_quasalor_usbhidapi_wrapper_UsbHidDeviceManager_nativeOpenDevice__SSLjava_lang_String_2(JNIEnv *env, jobject obj, jshort vendorId, jshort productId, jstring serialNumber)
{
	wchar_t serial[256];
	jsize i, n;

	if (serialNumber == NULL)
		return opened(env, hid_open((unsigned short)vendorId, (unsigned short)productId, NULL));
	n = (*env)->GetStringLength(env, serialNumber);
	if (n > 255)
		n = 255;
	for (i = 0; i < n; i++) {
		jchar c;
		(*env)->GetStringRegion(env, serialNumber, i, 1, &c);
		serial[i] = c;
	}
	serial[n] = 0;
	return opened(env, hid_open((unsigned short)vendorId, (unsigned short)productId, serial));
}

JNIEXPORT jobject JNICALL Java_quasalor_usbhidapi_wrapper_UsbHidDeviceManager_nativeOpenDevice__Ljava_lang_String_2(JNIEnv *env, jobject obj, jstring path)
{
	const char *p;
	hid_device *dev;

	if (standin != NULL)
		return standin_device(env, 1);
	p = (*env)->GetStringUTFChars(env, path, NULL);
	dev = hid_open_path(p);

	(*env)->ReleaseStringUTFChars(env, path, p);
	return opened(env, dev);
}

JNIEXPORT void JNICALL Java_quasalor_usbhidapi_wrapper_UsbHidDeviceManager_nativeCloseDevice(JNIEnv *env, jobject obj, jint deviceId)
{
	if (device(deviceId) != NULL) {
		hid_close(devices[deviceId]);
		devices[deviceId] = NULL;
	}
	if (deviceId >= 0 && deviceId < MAX_DEVICES && sockets[deviceId] != 0) {
		close(sockets[deviceId] - 1);
		sockets[deviceId] = 0;
	}
}

/*
 * Runs one hidapi transfer on a Java byte array: op 0 write, 1 read with timeout, 2 send and
 * 3 get feature report, 4 read. Fails with failCode when hidapi fails. At the stand-in, write and
 * the reads only (a read with timeout returns 0 when nothing came in time).
 */
static jint transfer(JNIEnv *env, jint deviceId, jbyteArray data, jint length, int timeout, int op, jint failCode)
{
	hid_device *dev = device(deviceId);
	struct pollfd wait = { .fd = connection(deviceId), .events = POLLIN };
	jbyte *buf;
	int ret;

	if (dev == NULL && wait.fd < 0)
		return ERROR_NO_DEVICE;
	if (data == NULL || length < 0 || length > (*env)->GetArrayLength(env, data))
		return ERROR_ARGS;
	buf = (*env)->GetByteArrayElements(env, data, NULL);
	if (wait.fd >= 0) {
		if (op == 0)
			ret = write(wait.fd, buf + 1, length - 1) == length - 1 ? length : -1;
		else if (op == 2 || op == 3)
			ret = -1;
		else if ((ret = poll(&wait, 1, op == 1 ? timeout : -1)) > 0)
			ret = recv(wait.fd, buf, length < 64 ? length : 64, MSG_WAITALL) > 0 ? (length < 64 ? length : 64) : -1;
	} else switch (op) {
	case 0:
		ret = hid_write(dev, (unsigned char *)buf, length);
		break;
	case 1:
		ret = hid_read_timeout(dev, (unsigned char *)buf, length, timeout);
		break;
	case 2:
		ret = hid_send_feature_report(dev, (unsigned char *)buf, length);
		break;
	case 3:
		ret = hid_get_feature_report(dev, (unsigned char *)buf, length);
		break;
	default:
		ret = hid_read(dev, (unsigned char *)buf, length);
		break;
	}
	(*env)->ReleaseByteArrayElements(env, data, buf, 0);
	return ret < 0 ? failCode : ret;
}

JNIEXPORT jint JNICALL Java_quasalor_usbhidapi_wrapper_UsbHidDeviceManager_nativeWriteData(JNIEnv *env, jobject obj, jint deviceId, jbyteArray data, jint length)
{
	return transfer(env, deviceId, data, length, 0, 0, ERROR_WRITE);
}

JNIEXPORT jint JNICALL Java_quasalor_usbhidapi_wrapper_UsbHidDeviceManager_nativeReadData(JNIEnv *env, jobject obj, jint deviceId, jbyteArray data, jint length)
{
	return transfer(env, deviceId, data, length, 0, 4, ERROR_READ);
}

JNIEXPORT jint JNICALL Java_quasalor_usbhidapi_wrapper_UsbHidDeviceManager_nativeReadDataTimeout(JNIEnv *env, jobject obj, jint deviceId, jbyteArray data, jint length, jint timeout)
{
	return transfer(env, deviceId, data, length, timeout, 1, ERROR_READ);
}

JNIEXPORT jint JNICALL Java_quasalor_usbhidapi_wrapper_UsbHidDeviceManager_nativeSetNonBlocking(JNIEnv *env, jobject obj, jint deviceId, jint isNonBlocking)
{
	hid_device *dev = device(deviceId);

	if (dev == NULL)
		return connection(deviceId) >= 0 ? 0 : ERROR_NO_DEVICE;
	return hid_set_nonblocking(dev, isNonBlocking) < 0 ? ERROR_HIDAPI : 0;
}

JNIEXPORT jint JNICALL Java_quasalor_usbhidapi_wrapper_UsbHidDeviceManager_nativeSendFeatureReport(JNIEnv *env, jobject obj, jint deviceId, jbyteArray data, jint length)
{
	return transfer(env, deviceId, data, length, 0, 2, ERROR_WRITE);
}

JNIEXPORT jint JNICALL Java_quasalor_usbhidapi_wrapper_UsbHidDeviceManager_nativeGetFeatureReport(JNIEnv *env, jobject obj, jint deviceId, jbyteArray data, jint length)
{
	return transfer(env, deviceId, data, length, 0, 3, ERROR_READ);
}

JNIEXPORT jstring JNICALL Java_quasalor_usbhidapi_wrapper_UsbHidDeviceManager_nativeGetIndexedString(JNIEnv *env, jobject obj, jint deviceId, jint stringIndex)
{
	hid_device *dev = device(deviceId);
	wchar_t buf[256];

	if (dev == NULL || hid_get_indexed_string(dev, stringIndex, buf, 256) < 0)
		return NULL;
	return wide(env, buf);
}

JNIEXPORT jstring JNICALL Java_quasalor_usbhidapi_wrapper_UsbHidDeviceManager_nativeGetError(JNIEnv *env, jobject obj, jint deviceId)
{
	return wide(env, hid_error(device(deviceId)));
}
