/*
 * STAND-IN for the Space station (the USB accessory storage device); not the device's firmware or
 * protocol. Built by the pom with gcc into libfs-jni.so, it implements the called natives of
 * com.fenvotec.space.android.Device and com.fenvotec.space.android.fs.File over a folder of this
 * machine: the Java system property space.station.root (default target/station, relative to the
 * working directory), read when the Device is made and at each accessory init.
 *   <root>/storage   the station's file system: Space path /a/b is <root>/storage/a/b
 *                    (a plain file there stands for a storage that cannot be mounted)
 *   <root>/state     the station's settings, one key=value a line (missing keys take the default):
 *                    passcode, passcode_on (0/1), email, ble (0/1), led (0/1), conn_id (hex of the
 *                    last phone identifier stored), ota_slot (0/1, default 0), ota_bytes (size of the
 *                    last firmware image received), battery (100), fw_state (0), firmware (1.0.0.620),
 *                    hardware (1.0), device_id (SPACE0001), name (Space), class (4),
 *                    ble_address (00:00:00:00:00:01), ble_fw (1.0.0.1)
 *   <root>/ota.bin   the last firmware image received by OTA; <root>/ble.bin the last BLE image
 * The accessory fd is only checked (>= 0), never used. Nothing calls back into Device.eventNotify.
 * File natives act only while mounted; mount needs init, and is refused while the passcode is on
 * and was not verified (or set) since init. Free space and cluster size come from statvfs.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <ftw.h>
#include <limits.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/statvfs.h>
#include <unistd.h>

#define DEV(type, name, ...) JNIEXPORT type JNICALL Java_com_fenvotec_space_android_Device_##name(JNIEnv *env, jobject self, ##__VA_ARGS__)
#define FS(type, name, ...) JNIEXPORT type JNICALL Java_com_fenvotec_space_android_fs_File_##name(JNIEnv *env, jclass cls, ##__VA_ARGS__)

static char root[PATH_MAX] = "target/station";
static int connected, mounted, unlocked, bleTotal;
static long otaBytes;

static void loadRoot(JNIEnv *env)
{
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
	jstring v = (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, "space.station.root"), (*env)->NewStringUTF(env, root));
	const char *s = (*env)->GetStringUTFChars(env, v, NULL);
	snprintf(root, sizeof root, "%s", s);
	(*env)->ReleaseStringUTFChars(env, v, s);
}

static char *at(char *buf, const char *name)
{
	snprintf(buf, PATH_MAX, "%s/%s", root, name);
	return buf;
}

/* Space path (absolute, from fs.File) to a path of this machine */
static char *sp(JNIEnv *env, jstring path, char *buf)
{
	const char *s = (*env)->GetStringUTFChars(env, path, NULL);
	snprintf(buf, PATH_MAX, "%s/storage%s", root, s);
	(*env)->ReleaseStringUTFChars(env, path, s);
	return buf;
}

static char *val(const char *key, const char *def, char *out)
{
	char p[PATH_MAX], line[512];
	size_t k = strlen(key);
	FILE *f = fopen(at(p, "state"), "r");
	snprintf(out, 256, "%s", def);
	while (f && fgets(line, sizeof line, f))
	{
		if (!strncmp(line, key, k) && line[k] == '=')
		{
			line[strcspn(line, "\r\n")] = 0;
			snprintf(out, 256, "%s", line + k + 1);
			break;
		}
	}
	if (f)
		fclose(f);
	return out;
}

static int vali(const char *key, int def)
{
	char d[16], v[256];
	snprintf(d, sizeof d, "%d", def);
	return atoi(val(key, d, v));
}

static jstring valj(JNIEnv *env, const char *key, const char *def)
{
	char v[256];
	return (*env)->NewStringUTF(env, val(key, def, v));
}

static void put(const char *key, const char *val)
{
	char p[PATH_MAX], line[512], all[16384] = "";
	size_t k = strlen(key), n = 0;
	FILE *f = fopen(at(p, "state"), "r");
	while (f && fgets(line, sizeof line, f))
		if (strncmp(line, key, k) || line[k] != '=')
			n += snprintf(all + n, sizeof all - n, "%s", line);
	if (f)
		fclose(f);
	if ((f = fopen(p, "w")))
	{
		fprintf(f, "%s%s=%s\n", all, key, val);
		fclose(f);
	}
}

static void puti(const char *key, long val)
{
	char v[32];
	snprintf(v, sizeof v, "%ld", val);
	put(key, v);
}

/* the first n bytes of a Java array as a C string (passcodes) */
static char *str(JNIEnv *env, jbyteArray a, jint n, char *out)
{
	if (!a || n < 0 || n > 255)
		n = 0;
	if (n)
		(*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *) out);
	out[n] = 0;
	return out;
}

static char *hex(JNIEnv *env, jbyteArray a, jint n, char *out)
{
	jbyte b[64];
	int i;
	if (!a || n < 0 || n > 64)
		n = 0;
	if (n)
		(*env)->GetByteArrayRegion(env, a, 0, n, b);
	for (i = 0; i < n; i++)
		sprintf(out + 2 * i, "%02x", (unsigned char) b[i]);
	out[2 * n] = 0;
	return out;
}

/* ---- Device: accessory and file system ---- */

DEV(void, setJNIEnv)
{
	loadRoot(env);
}

DEV(jboolean, initAccessoryFd, jint fd)
{
	if (fd < 0)
		return JNI_FALSE;
	loadRoot(env);
	mkdir(root, 0777);
	connected = 1;
	unlocked = 0;
	otaBytes = 0;
	return JNI_TRUE;
}

DEV(jboolean, deinitAccessoryFd)
{
	connected = mounted = 0;
	return JNI_TRUE;
}

DEV(jint, mountimpl)
{
	char p[PATH_MAX];
	struct stat s;
	if (!connected || (vali("passcode_on", 0) && !unlocked))
		return -1;
	if ((mkdir(at(p, "storage"), 0777) && errno != EEXIST) || stat(p, &s) || !S_ISDIR(s.st_mode))
		return -1;
	mounted = 1;
	return 0;
}

DEV(jint, unmountimpl)
{
	mounted = 0;
	return 0;
}

static int rm(const char *p, const struct stat *s, int type, struct FTW *f)
{
	return remove(p);
}

DEV(jint, formatimpl)
{
	char p[PATH_MAX];
	if (!connected)
		return -1;
	mounted = 0;
	nftw(at(p, "storage"), rm, 16, FTW_DEPTH | FTW_PHYS);
	return mkdir(p, 0777);
}

DEV(jlong, getTotal)
{
	char p[PATH_MAX];
	struct statvfs v;
	return statvfs(at(p, "storage"), &v) ? 0 : (jlong) v.f_blocks * v.f_frsize;
}

DEV(jobject, getFsInfoImpl)
{
	char p[PATH_MAX];
	struct statvfs v;
	jclass c = (*env)->FindClass(env, "com/fenvotec/space/android/fs/FsInfo");
	jobject o = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
	if (!statvfs(at(p, "storage"), &v))
	{
		(*env)->SetIntField(env, o, (*env)->GetFieldID(env, c, "mClusterSize", "I"), (jint) v.f_frsize);
		(*env)->SetIntField(env, o, (*env)->GetFieldID(env, c, "mFreeCluster", "I"), (jint) (v.f_bavail > INT_MAX ? INT_MAX : v.f_bavail));
	}
	return o;
}

/* The station has no raw sectors here: reads leave buf as it is (count x 512 bytes). */
DEV(jint, readSector, jbyteArray buf, jint offset, jint length)
{
	return (*env)->GetArrayLength(env, buf) >= length * 512 ? 0 : -1;
}

/* ---- Device: status and settings ---- */

DEV(jint, getBatteryLevelImpl) { return vali("battery", 100); }
DEV(jint, getFirmwareStateImpl) { return vali("fw_state", 0); }
DEV(jstring, getDeviceIdImpl) { return valj(env, "device_id", "SPACE0001"); }
DEV(jint, getDeviceClassImpl) { return vali("class", 4); }
DEV(jstring, getFirmwareVersionImpl) { return valj(env, "firmware", "1.0.0.620"); }
DEV(jstring, getHardwareVersionImpl) { return valj(env, "hardware", "1.0"); }
DEV(jstring, getDeviceNameImpl) { return valj(env, "name", "Space"); }
DEV(jstring, getBLEAddressImpl) { return valj(env, "ble_address", "00:00:00:00:00:01"); }
DEV(jstring, getBLEFWVersionImpl) { return valj(env, "ble_fw", "1.0.0.1"); }
DEV(jint, restartImpl) { return 0; }
DEV(jint, resetImpl) { return 0; }
DEV(jint, switchToFastChargeImpl) { return 0; }
DEV(jint, readTestFlagImpl) { return 0; }
DEV(jint, test1Impl, jint arg1, jstring arg2) { return 0; }
DEV(jint, enableBLEImpl, jboolean on) { puti("ble", on); return 0; }
DEV(jint, enableMarqueeLEDImpl, jboolean on) { puti("led", on); return 0; }
DEV(jint, isBLEOnImpl) { return vali("ble", 0); }
DEV(jint, isMarqueeLEDOnImpl) { return vali("led", 0); }
DEV(jstring, getEmailImpl) { return valj(env, "email", ""); }
DEV(jint, isPasscodeOnImpl) { return vali("passcode_on", 0); }

DEV(jint, setEmailImpl, jstring email)
{
	const char *s = (*env)->GetStringUTFChars(env, email, NULL);
	put("email", s);
	(*env)->ReleaseStringUTFChars(env, email, s);
	return 0;
}

/* 0 while the last identifier stored is this phone's (or none), 1 once another phone stored its own */
DEV(jint, getConnectionInfoImpl, jbyteArray id, jint size)
{
	char h[160], v[256];
	val("conn_id", "", v);
	return (*v && strcmp(v, hex(env, id, size, h))) ? 1 : 0;
}

DEV(jint, setConnectionInfoImpl, jboolean clear, jbyteArray id, jint size)
{
	char h[160];
	put("conn_id", clear ? "" : hex(env, id, size, h));
	return 0;
}

/* ---- Device: passcode ---- */

DEV(jint, verifyPasscodeImpl, jbyteArray code, jint len)
{
	char c[256], v[256];
	if (strcmp(str(env, code, len, c), val("passcode", "", v)))
		return -1;
	unlocked = 1;
	return 0;
}

DEV(jint, setPasscodeImpl, jbyteArray old, jint oldLen, jbyteArray code, jint len)
{
	char c[256], v[256];
	if (vali("passcode_on", 0) && strcmp(str(env, old, oldLen, c), val("passcode", "", v)))
		return -1;
	put("passcode", str(env, code, len, c));
	put("passcode_on", "1");
	unlocked = 1;
	return 0;
}

DEV(jint, disablePasscodeProtectImpl)
{
	if (!unlocked)
		return -1;
	put("passcode_on", "0");
	return 0;
}

DEV(jint, resetPasscodeImpl)
{
	put("passcode", "");
	put("passcode_on", "0");
	return 0;
}

/* the passcode, when email is the recovery e-mail stored */
DEV(jstring, findBackPasscodeImpl, jstring email, jint len)
{
	char v[256];
	const char *s = (*env)->GetStringUTFChars(env, email, NULL);
	int ok = *val("email", "", v) && !strcmp(s, v);
	(*env)->ReleaseStringUTFChars(env, email, s);
	return ok ? valj(env, "passcode", "") : NULL;
}

/* ---- Device: firmware OTA ---- */

DEV(jint, getAvailableOTASlotImpl) { return vali("ota_slot", 0); }

/* Packages are appended to ota.bin; the first one after init or done starts a new image. */
DEV(jint, sendOTAPackageImpl, jbyteArray buf)
{
	char p[PATH_MAX];
	jsize n = (*env)->GetArrayLength(env, buf);
	jbyte *b = (*env)->GetByteArrayElements(env, buf, NULL);
	FILE *f = fopen(at(p, "ota.bin"), otaBytes ? "a" : "w");
	size_t w = f ? fwrite(b, 1, n, f) : 0;
	if (f)
		fclose(f);
	(*env)->ReleaseByteArrayElements(env, buf, b, JNI_ABORT);
	otaBytes += w;
	return (w == (size_t) n) ? 0 : -1;
}

/* The image goes to the available slot, so the other slot becomes the available one. */
DEV(jint, sendOTAPackageDoneImpl)
{
	if (!otaBytes)
		return -1;
	puti("ota_bytes", otaBytes);
	puti("ota_slot", !vali("ota_slot", 0));
	otaBytes = 0;
	return 0;
}

DEV(jint, startBleUpgradeImpl, jint total, jint type)
{
	char p[PATH_MAX];
	int fd = open(at(p, "ble.bin"), O_WRONLY | O_CREAT | O_TRUNC, 0666);
	bleTotal = total;
	return (fd < 0) ? -1 : close(fd);
}

DEV(jint, sendBleUpgradePackageImpl, jint offset, jbyteArray data, jint len)
{
	char p[PATH_MAX];
	jbyte b[4096];
	int fd = open(at(p, "ble.bin"), O_WRONLY | O_CREAT, 0666);
	int w = -1;
	if (fd >= 0 && len >= 0 && len <= (jint) sizeof b)
	{
		(*env)->GetByteArrayRegion(env, data, 0, len, b);
		w = pwrite(fd, b, len, offset);
	}
	if (fd >= 0)
		close(fd);
	return (w == len) ? 0 : -1;
}

DEV(jint, finishBleUpgradeImpl) { return 0; }

/* ok when the image received covers the size announced at start */
DEV(jint, verifyBleUpgradeImpl)
{
	char p[PATH_MAX];
	struct stat s;
	return (bleTotal > 0 && !stat(at(p, "ble.bin"), &s) && s.st_size >= bleTotal) ? 0 : -1;
}

/* ---- fs.File: Space files, only while mounted ---- */

/* mode 1 read only, 2 write (create, truncate), other read and write (create, keep content) */
FS(jint, fileOpen, jstring path, jint len, jbyte mode)
{
	char p[PATH_MAX];
	int flags = (mode == 1) ? O_RDONLY : (mode == 2) ? (O_WRONLY | O_CREAT | O_TRUNC) : (O_RDWR | O_CREAT);
	return mounted ? open(sp(env, path, p), flags, 0666) : -1;
}

FS(jint, fileRead, jint fd, jlong offset, jbyteArray buf, jint len)
{
	jbyte *b;
	jint n;
	if (!mounted || len < 0)
		return -1;
	b = malloc(len + 1);
	n = pread(fd, b, len, offset);
	if (n > 0)
		(*env)->SetByteArrayRegion(env, buf, 0, n, b);
	free(b);
	return n;
}

FS(jint, fileWrite, jint fd, jlong offset, jbyteArray buf, jint len)
{
	jbyte *b;
	jint n;
	if (!mounted || len < 0)
		return -1;
	b = malloc(len + 1);
	(*env)->GetByteArrayRegion(env, buf, 0, len, b);
	n = pwrite(fd, b, len, offset);
	free(b);
	return n;
}

FS(jint, fileClose, jint fd)
{
	return close(fd);
}

FS(jlongArray, nStat, jstring path)
{
	char p[PATH_MAX];
	struct stat s;
	jlong v[3];
	jlongArray a;
	if (!mounted || stat(sp(env, path, p), &s))
		return NULL;
	v[0] = S_ISREG(s.st_mode) ? 1 : S_ISDIR(s.st_mode) ? 2 : 0;
	v[1] = s.st_size;
	v[2] = (jlong) s.st_mtim.tv_sec * 1000 + s.st_mtim.tv_nsec / 1000000;
	a = (*env)->NewLongArray(env, 3);
	(*env)->SetLongArrayRegion(env, a, 0, 3, v);
	return a;
}

FS(jobjectArray, nList, jstring path)
{
	char p[PATH_MAX];
	DIR *d = mounted ? opendir(sp(env, path, p)) : NULL;
	struct dirent *e;
	jobjectArray a;
	int n = 0, i = 0;
	if (!d)
		return NULL;
	while ((e = readdir(d)))
		n += strcmp(e->d_name, ".") && strcmp(e->d_name, "..");
	rewinddir(d);
	a = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
	while ((e = readdir(d)) && i < n)
		if (strcmp(e->d_name, ".") && strcmp(e->d_name, ".."))
			(*env)->SetObjectArrayElement(env, a, i++, (*env)->NewStringUTF(env, e->d_name));
	closedir(d);
	return a;
}

FS(jboolean, nMkdir, jstring path)
{
	char p[PATH_MAX];
	return mounted && !mkdir(sp(env, path, p), 0777);
}

FS(jboolean, nDelete, jstring path)
{
	char p[PATH_MAX];
	return mounted && !remove(sp(env, path, p));
}

FS(jboolean, nRename, jstring from, jstring to)
{
	char p[PATH_MAX], q[PATH_MAX];
	return mounted && !rename(sp(env, from, p), sp(env, to, q));
}

FS(jboolean, nCreate, jstring path)
{
	char p[PATH_MAX];
	int fd = mounted ? open(sp(env, path, p), O_WRONLY | O_CREAT | O_EXCL, 0666) : -1;
	return fd >= 0 && !close(fd);
}
