/*
 * Stand-in for the native library "hid_wrapper" that quasalor.usbhidapi.wrapper.UsbHidDeviceManager
 * loads: not part of the product. Its JNI functions hand on to Debian's libhidapi (hidraw backend).
 * An opened device is kept in a table; its index there is the deviceId of the UsbHidDevice made for
 * it, while enumerated devices get -1 (not open). Return codes are UsbHidDeviceManager's ERROR_*.
 */
#include <jni.h>
#include <hidapi.h>
#include <stdlib.h>

#define ERROR_NO_DEVICE -1
#define ERROR_ARGS -2
#define ERROR_WRITE -3
#define ERROR_READ -4
#define ERROR_HIDAPI -5
#define MAX_DEVICES 32

static hid_device *devices[MAX_DEVICES];

static hid_device *device(jint id)
{
	return (id >= 0 && id < MAX_DEVICES) ? devices[id] : NULL;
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

JNIEXPORT jint JNICALL Java_quasalor_usbhidapi_wrapper_UsbHidDeviceManager_nativeInitialize(JNIEnv *env, jobject obj)
{
	return hid_init() < 0 ? ERROR_HIDAPI : 0;
}

JNIEXPORT void JNICALL Java_quasalor_usbhidapi_wrapper_UsbHidDeviceManager_nativeDeinitialize(JNIEnv *env, jobject obj)
{
	int i;

	for (i = 0; i < MAX_DEVICES; i++) {
		if (devices[i] != NULL)
			hid_close(devices[i]);
		devices[i] = NULL;
	}
	hid_exit();
}

JNIEXPORT jobjectArray JNICALL Java_quasalor_usbhidapi_wrapper_UsbHidDeviceManager_nativeEnumerate(JNIEnv *env, jobject obj, jshort vendorId, jshort productId)
{
	struct hid_device_info *list = hid_enumerate((unsigned short)vendorId, (unsigned short)productId);
	struct hid_device_info *info;
	jobjectArray array;
	jsize count = 0;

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
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	hid_device *dev = hid_open_path(p);

	(*env)->ReleaseStringUTFChars(env, path, p);
	return opened(env, dev);
}

JNIEXPORT void JNICALL Java_quasalor_usbhidapi_wrapper_UsbHidDeviceManager_nativeCloseDevice(JNIEnv *env, jobject obj, jint deviceId)
{
	if (device(deviceId) != NULL) {
		hid_close(devices[deviceId]);
		devices[deviceId] = NULL;
	}
}

/*
 * Runs one hidapi transfer on a Java byte array: op 0 write, 1 read with timeout, 2 send and
 * 3 get feature report, 4 read. Fails with failCode when hidapi fails.
 */
static jint transfer(JNIEnv *env, jint deviceId, jbyteArray data, jint length, int timeout, int op, jint failCode)
{
	hid_device *dev = device(deviceId);
	jbyte *buf;
	int ret;

	if (dev == NULL)
		return ERROR_NO_DEVICE;
	if (data == NULL || length < 0 || length > (*env)->GetArrayLength(env, data))
		return ERROR_ARGS;
	buf = (*env)->GetByteArrayElements(env, data, NULL);
	switch (op) {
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
		return ERROR_NO_DEVICE;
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
