/*
 * libvrcore_component: the native side of com.htc.vr.core.jni (SharedMemory, SharedBuffer,
 * LockFreeRingBuffer, LockFreeSingleBuffer, JniHelper).
 *
 * SharedMemory is an anonymous memfd that is mapped once and handed to other processes as an fd.
 * SharedBuffer lays out sections in a buffer behind a header that a second mapping can parse.
 * LockFreeRingBuffer and LockFreeSingleBuffer are seqlocks over such memory: the writer marks a
 * write in progress before touching the payload and publishes it after, the reader copies and
 * then checks that no write touched what it read. The sequences are C11 atomics, so a reader in
 * another thread or process sees the writes in order.
 */
#ifndef _GNU_SOURCE
#define _GNU_SOURCE
#endif
#include <jni.h>
#include <errno.h>
#include <stdatomic.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/mman.h>
#include <unistd.h>

#ifdef __ANDROID__
#include <android/log.h>
#define LOG(...) __android_log_print(ANDROID_LOG_INFO, "vrcore_component", __VA_ARGS__)
#else
#include <stdio.h>
#define LOG(...) (fprintf(stderr, "vrcore_component: " __VA_ARGS__), fputc('\n', stderr))
#endif

#define FN(cls, name) Java_com_htc_vr_core_jni_##cls##_##name
#define ALIGN 64
#define ALIGN_UP(x) (((x) + (ALIGN - 1)) & ~(int64_t) (ALIGN - 1))
#define TO_HANDLE(p) ((jlong) (intptr_t) (p))
#define FROM_HANDLE(type, h) ((type *) (intptr_t) (h))

/* Start and size of a direct buffer's memory; NULL when it is not a direct buffer. */
static uint8_t *direct_buffer(JNIEnv *env, jobject buffer, int64_t *capacity) {
    uint8_t *address = buffer ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
    *capacity = address ? (*env)->GetDirectBufferCapacity(env, buffer) : 0;
    return address;
}

/* ---------------------------------------------------------------------------------------------
 * SharedMemory
 */
typedef struct {
    int fd;
    int64_t size;
    void *address;
    int readOnly;
} shared_memory;

static jlong shared_memory_new(int fd, int64_t size) {
    shared_memory *memory = calloc(1, sizeof(shared_memory));
    if (!memory) return 0;
    memory->fd = fd;
    memory->size = size;
    memory->address = MAP_FAILED;
    return TO_HANDLE(memory);
}

JNIEXPORT jlong JNICALL FN(SharedMemory, nCreate)(JNIEnv *env, jclass clazz, jlong size, jstring name) {
    const char *chars = name ? (*env)->GetStringUTFChars(env, name, NULL) : NULL;
    int fd = memfd_create(chars ? chars : "vrcore_component", MFD_CLOEXEC);
    if (chars) (*env)->ReleaseStringUTFChars(env, name, chars);
    if (fd < 0) {
        LOG("memfd_create failed: %s", strerror(errno));
        return 0;
    }
    if (ftruncate(fd, size) != 0) {
        LOG("ftruncate(%lld) failed: %s", (long long) size, strerror(errno));
        close(fd);
        return 0;
    }
    jlong handle = shared_memory_new(fd, size);
    if (!handle) close(fd);
    return handle;
}

JNIEXPORT jlong JNICALL FN(SharedMemory, nAdopt)(JNIEnv *env, jclass clazz, jint fd, jlong size) {
    if (fd < 0 || size <= 0) return 0;
    jlong handle = shared_memory_new(fd, size);
    if (!handle) close(fd);
    return handle;
}

JNIEXPORT jobject JNICALL FN(SharedMemory, nMap)(JNIEnv *env, jobject thiz, jlong handle, jboolean readOnly) {
    shared_memory *memory = FROM_HANDLE(shared_memory, handle);
    if (memory->address == MAP_FAILED) {
        int prot = readOnly ? PROT_READ : PROT_READ | PROT_WRITE;
        memory->address = mmap(NULL, (size_t) memory->size, prot, MAP_SHARED, memory->fd, 0);
        if (memory->address == MAP_FAILED) {
            LOG("mmap(fd=%d, size=%lld) failed: %s", memory->fd, (long long) memory->size, strerror(errno));
            return NULL;
        }
        memory->readOnly = readOnly;
    }
    return (*env)->NewDirectByteBuffer(env, memory->address, memory->size);
}

JNIEXPORT jint JNICALL FN(SharedMemory, nGetFd)(JNIEnv *env, jobject thiz, jlong handle) {
    return FROM_HANDLE(shared_memory, handle)->fd;
}

JNIEXPORT jlong JNICALL FN(SharedMemory, nGetSize)(JNIEnv *env, jobject thiz, jlong handle) {
    return FROM_HANDLE(shared_memory, handle)->size;
}

JNIEXPORT void JNICALL FN(SharedMemory, nDestroy)(JNIEnv *env, jobject thiz, jlong handle) {
    shared_memory *memory = FROM_HANDLE(shared_memory, handle);
    if (memory->address != MAP_FAILED) munmap(memory->address, (size_t) memory->size);
    close(memory->fd);
    free(memory);
}

/* ---------------------------------------------------------------------------------------------
 * SharedBuffer: header { magic, version, count, reserved } then { offset, size } per section,
 * all sections starting on a 64-byte boundary.
 */
#define SHARED_BUFFER_MAGIC 0x42535256u /* "VRSB" */
#define SHARED_BUFFER_VERSION 1u

typedef struct {
    uint32_t magic;
    uint32_t version;
    uint32_t count;
    uint32_t reserved;
    struct { int64_t offset, size; } sections[];
} shared_buffer_header;

typedef struct {
    uint8_t *base;
    int64_t capacity;
    shared_buffer_header *header;
} shared_buffer;

static int64_t shared_buffer_header_size(jsize count) {
    return ALIGN_UP((int64_t) (sizeof(shared_buffer_header) + (size_t) count * 16));
}

static int64_t shared_buffer_size(const jint *sizes, jsize count, int64_t *offsets) {
    int64_t total = shared_buffer_header_size(count);
    for (jsize i = 0; i < count; i++) {
        if (offsets) offsets[i] = total;
        total += ALIGN_UP((int64_t) sizes[i]);
    }
    return total;
}

static jlong shared_buffer_new(uint8_t *base, int64_t capacity) {
    shared_buffer *buffer = malloc(sizeof(shared_buffer));
    if (!buffer) return 0;
    buffer->base = base;
    buffer->capacity = capacity;
    buffer->header = (shared_buffer_header *) base;
    return TO_HANDLE(buffer);
}

JNIEXPORT void JNICALL FN(SharedBuffer, nInit)(JNIEnv *env, jclass clazz) {
    /* Nothing to cache: the layout lives in the buffers themselves. */
}

JNIEXPORT jlong JNICALL FN(SharedBuffer, nCalculateSize)(JNIEnv *env, jclass clazz, jintArray sections) {
    jsize count = (*env)->GetArrayLength(env, sections);
    jint *sizes = (*env)->GetIntArrayElements(env, sections, NULL);
    int64_t total = shared_buffer_size(sizes, count, NULL);
    (*env)->ReleaseIntArrayElements(env, sections, sizes, JNI_ABORT);
    return total;
}

JNIEXPORT jlong JNICALL FN(SharedBuffer, nCreate)(JNIEnv *env, jclass clazz, jobject backend, jintArray sections) {
    int64_t capacity;
    uint8_t *base = direct_buffer(env, backend, &capacity);
    jsize count = (*env)->GetArrayLength(env, sections);
    int64_t *offsets = malloc(sizeof(int64_t) * (count ? count : 1));
    jint *sizes = (*env)->GetIntArrayElements(env, sections, NULL);
    int64_t total = shared_buffer_size(sizes, count, offsets);
    jlong handle = 0;
    if (base && offsets && total <= capacity) {
        shared_buffer_header *header = (shared_buffer_header *) base;
        memset(base, 0, (size_t) shared_buffer_header_size(count));
        header->version = SHARED_BUFFER_VERSION;
        header->count = (uint32_t) count;
        for (jsize i = 0; i < count; i++) {
            header->sections[i].offset = offsets[i];
            header->sections[i].size = sizes[i];
        }
        /* The magic goes in last, so a parser never takes a half-written header. */
        atomic_thread_fence(memory_order_release);
        header->magic = SHARED_BUFFER_MAGIC;
        handle = shared_buffer_new(base, capacity);
    }
    (*env)->ReleaseIntArrayElements(env, sections, sizes, JNI_ABORT);
    free(offsets);
    return handle;
}

JNIEXPORT jlong JNICALL FN(SharedBuffer, nParse)(JNIEnv *env, jclass clazz, jobject backend) {
    int64_t capacity;
    uint8_t *base = direct_buffer(env, backend, &capacity);
    if (!base || capacity < (int64_t) sizeof(shared_buffer_header)) return 0;
    const shared_buffer_header *header = (const shared_buffer_header *) base;
    if (header->magic != SHARED_BUFFER_MAGIC || header->version != SHARED_BUFFER_VERSION) return 0;
    atomic_thread_fence(memory_order_acquire);
    if ((int64_t) (sizeof(shared_buffer_header) + (size_t) header->count * 16) > capacity) return 0;
    for (uint32_t i = 0; i < header->count; i++) {
        int64_t offset = header->sections[i].offset, size = header->sections[i].size;
        if (offset < 0 || size < 0 || offset + size > capacity) return 0;
    }
    return shared_buffer_new(base, capacity);
}

JNIEXPORT jint JNICALL FN(SharedBuffer, nGetSectionCount)(JNIEnv *env, jobject thiz, jlong handle) {
    return (jint) FROM_HANDLE(shared_buffer, handle)->header->count;
}

JNIEXPORT jobject JNICALL FN(SharedBuffer, nGetSection)(JNIEnv *env, jobject thiz, jlong handle, jint index) {
    shared_buffer *buffer = FROM_HANDLE(shared_buffer, handle);
    return (*env)->NewDirectByteBuffer(env, buffer->base + buffer->header->sections[index].offset,
                                       buffer->header->sections[index].size);
}

JNIEXPORT void JNICALL FN(SharedBuffer, nDump)(JNIEnv *env, jobject thiz, jlong handle) {
    shared_buffer *buffer = FROM_HANDLE(shared_buffer, handle);
    LOG("SharedBuffer %p capacity=%lld sections=%u", (void *) buffer->base,
        (long long) buffer->capacity, buffer->header->count);
    for (uint32_t i = 0; i < buffer->header->count; i++)
        LOG("  section %u: offset=%lld size=%lld", i, (long long) buffer->header->sections[i].offset,
            (long long) buffer->header->sections[i].size);
}

JNIEXPORT void JNICALL FN(SharedBuffer, nDestroy)(JNIEnv *env, jobject thiz, jlong handle) {
    free(FROM_HANDLE(shared_buffer, handle));
}

/* ---------------------------------------------------------------------------------------------
 * LockFreeRingBuffer: header then elementCount slots. Writes are numbered from 0 and write n
 * fills slot n mod elementCount; `begun` counts the writes started, `published` the writes done.
 * A read of writes begin..end is intact while no write begin + elementCount or later has begun.
 */
#define RING_MAGIC 0x42525256u /* "VRRB" */
#define SINGLE_MAGIC 0x31425256u /* "VRB1" */
#define BUFFER_VERSION 1u

typedef struct {
    uint32_t magic;
    uint32_t version;
    int32_t elementCount;
    int32_t elementSize;
    _Atomic uint32_t begun;
    _Atomic uint32_t published;
} ring_header;

typedef struct {
    ring_header *header;
    uint8_t *payload;
    int32_t elementCount;
    int32_t elementSize;
} ring_buffer;

static jfieldID ring_sequence;

static jlong ring_new(uint8_t *base) {
    ring_buffer *ring = malloc(sizeof(ring_buffer));
    if (!ring) return 0;
    ring->header = (ring_header *) base;
    ring->payload = base + ALIGN_UP((int64_t) sizeof(ring_header));
    ring->elementCount = ring->header->elementCount;
    ring->elementSize = ring->header->elementSize;
    return TO_HANDLE(ring);
}

static int64_t ring_size(jint elementCount, jint elementSize) {
    return ALIGN_UP((int64_t) sizeof(ring_header)) + (int64_t) elementCount * elementSize;
}

JNIEXPORT void JNICALL FN(LockFreeRingBuffer, nInit)(JNIEnv *env, jclass clazz) {
    ring_sequence = NULL;
}

JNIEXPORT void JNICALL FN(LockFreeRingBuffer, nInitState)(JNIEnv *env, jclass clazz, jlong fidSequence) {
    ring_sequence = (jfieldID) (intptr_t) fidSequence;
}

JNIEXPORT jint JNICALL FN(LockFreeRingBuffer, nCalculateSize)(JNIEnv *env, jclass clazz, jint elementCount, jint elementSize) {
    return (jint) ring_size(elementCount, elementSize);
}

JNIEXPORT jlong JNICALL FN(LockFreeRingBuffer, nCreate)(JNIEnv *env, jclass clazz, jobject backend, jint elementCount, jint elementSize) {
    int64_t capacity;
    uint8_t *base = direct_buffer(env, backend, &capacity);
    if (!base || elementCount <= 0 || elementSize <= 0 || ring_size(elementCount, elementSize) > capacity) return 0;
    ring_header *header = (ring_header *) base;
    header->version = BUFFER_VERSION;
    header->elementCount = elementCount;
    header->elementSize = elementSize;
    atomic_init(&header->begun, 0);
    atomic_init(&header->published, 0);
    memset(base + ALIGN_UP((int64_t) sizeof(ring_header)), 0, (size_t) elementCount * elementSize);
    atomic_thread_fence(memory_order_release);
    header->magic = RING_MAGIC;
    return ring_new(base);
}

JNIEXPORT jlong JNICALL FN(LockFreeRingBuffer, nParse)(JNIEnv *env, jclass clazz, jobject backend) {
    int64_t capacity;
    uint8_t *base = direct_buffer(env, backend, &capacity);
    if (!base || capacity < (int64_t) sizeof(ring_header)) return 0;
    const ring_header *header = (const ring_header *) base;
    if (header->magic != RING_MAGIC || header->version != BUFFER_VERSION) return 0;
    atomic_thread_fence(memory_order_acquire);
    if (header->elementCount <= 0 || header->elementSize <= 0 ||
        ring_size(header->elementCount, header->elementSize) > capacity) return 0;
    return ring_new(base);
}

JNIEXPORT jint JNICALL FN(LockFreeRingBuffer, nGetElementCount)(JNIEnv *env, jobject thiz, jlong handle) {
    return FROM_HANDLE(ring_buffer, handle)->elementCount;
}

JNIEXPORT jint JNICALL FN(LockFreeRingBuffer, nGetElementSize)(JNIEnv *env, jobject thiz, jlong handle) {
    return FROM_HANDLE(ring_buffer, handle)->elementSize;
}

JNIEXPORT jobject JNICALL FN(LockFreeRingBuffer, nGetPayload)(JNIEnv *env, jobject thiz, jlong handle) {
    ring_buffer *ring = FROM_HANDLE(ring_buffer, handle);
    return (*env)->NewDirectByteBuffer(env, ring->payload, (jlong) ring->elementCount * ring->elementSize);
}

JNIEXPORT jint JNICALL FN(LockFreeRingBuffer, nGetCircularIndex)(JNIEnv *env, jobject thiz, jlong handle, jint index) {
    int32_t count = FROM_HANDLE(ring_buffer, handle)->elementCount;
    int32_t circular = index % count;
    return circular < 0 ? circular + count : circular;
}

JNIEXPORT jint JNICALL FN(LockFreeRingBuffer, nBeginWrite)(JNIEnv *env, jobject thiz, jlong handle, jobject state) {
    ring_header *header = FROM_HANDLE(ring_buffer, handle)->header;
    uint32_t index = atomic_fetch_add_explicit(&header->begun, 1, memory_order_relaxed);
    /* Readers must see the write begun before any byte of the slot changes. */
    atomic_thread_fence(memory_order_release);
    (*env)->SetIntField(env, state, ring_sequence, (jint) index);
    return (jint) index;
}

JNIEXPORT void JNICALL FN(LockFreeRingBuffer, nEndWrite)(JNIEnv *env, jobject thiz, jlong handle, jobject state) {
    ring_header *header = FROM_HANDLE(ring_buffer, handle)->header;
    uint32_t index = (uint32_t) (*env)->GetIntField(env, state, ring_sequence);
    atomic_store_explicit(&header->published, index + 1, memory_order_release);
}

JNIEXPORT jint JNICALL FN(LockFreeRingBuffer, nBeginRead)(JNIEnv *env, jobject thiz, jlong handle, jobject state) {
    ring_header *header = FROM_HANDLE(ring_buffer, handle)->header;
    jint newest = (jint) (atomic_load_explicit(&header->published, memory_order_acquire) - 1);
    (*env)->SetIntField(env, state, ring_sequence, newest);
    return newest;
}

static jboolean ring_check(ring_buffer *ring, jint begin) {
    /* The copy must be complete before the count of writes begun is read again. */
    atomic_thread_fence(memory_order_acquire);
    uint32_t begun = atomic_load_explicit(&ring->header->begun, memory_order_relaxed);
    return (uint32_t) (begun - (uint32_t) begin) <= (uint32_t) ring->elementCount;
}

JNIEXPORT jboolean JNICALL FN(LockFreeRingBuffer, nCheckRead)(JNIEnv *env, jobject thiz, jlong handle, jobject state) {
    return ring_check(FROM_HANDLE(ring_buffer, handle), (*env)->GetIntField(env, state, ring_sequence));
}

JNIEXPORT jboolean JNICALL FN(LockFreeRingBuffer, nCheckReadRange)(JNIEnv *env, jobject thiz, jlong handle, jobject state, jint begin, jint end) {
    return ring_check(FROM_HANDLE(ring_buffer, handle), begin);
}

JNIEXPORT void JNICALL FN(LockFreeRingBuffer, nDump)(JNIEnv *env, jobject thiz, jlong handle) {
    ring_buffer *ring = FROM_HANDLE(ring_buffer, handle);
    LOG("LockFreeRingBuffer %p elementCount=%d elementSize=%d begun=%u published=%u", (void *) ring->header,
        ring->elementCount, ring->elementSize, atomic_load(&ring->header->begun),
        atomic_load(&ring->header->published));
}

JNIEXPORT void JNICALL FN(LockFreeRingBuffer, nDestroy)(JNIEnv *env, jobject thiz, jlong handle) {
    free(FROM_HANDLE(ring_buffer, handle));
}

/* ---------------------------------------------------------------------------------------------
 * LockFreeSingleBuffer: header then one payload, guarded by a sequence that is odd while a write
 * is in progress.
 */
typedef struct {
    uint32_t magic;
    uint32_t version;
    int32_t payloadSize;
    _Atomic uint32_t sequence;
} single_header;

static jfieldID single_sequence;

static int64_t single_size(jint payloadSize) {
    return ALIGN_UP((int64_t) sizeof(single_header)) + payloadSize;
}

#define SINGLE(handle) ((single_header *) (intptr_t) (handle))

JNIEXPORT void JNICALL FN(LockFreeSingleBuffer, nInit)(JNIEnv *env, jclass clazz) {
    single_sequence = NULL;
}

JNIEXPORT void JNICALL FN(LockFreeSingleBuffer, nInitState)(JNIEnv *env, jclass clazz, jlong fidSequence) {
    single_sequence = (jfieldID) (intptr_t) fidSequence;
}

JNIEXPORT jint JNICALL FN(LockFreeSingleBuffer, nCalculateSize)(JNIEnv *env, jclass clazz, jint payloadSize) {
    return (jint) single_size(payloadSize);
}

/* The handle is the header itself: the payload follows it and nothing else is kept. */
JNIEXPORT jlong JNICALL FN(LockFreeSingleBuffer, nCreate)(JNIEnv *env, jclass clazz, jobject backend, jint payloadSize) {
    int64_t capacity;
    uint8_t *base = direct_buffer(env, backend, &capacity);
    if (!base || payloadSize < 0 || single_size(payloadSize) > capacity) return 0;
    single_header *header = (single_header *) base;
    header->version = BUFFER_VERSION;
    header->payloadSize = payloadSize;
    atomic_init(&header->sequence, 0);
    memset(base + ALIGN_UP((int64_t) sizeof(single_header)), 0, (size_t) payloadSize);
    atomic_thread_fence(memory_order_release);
    header->magic = SINGLE_MAGIC;
    return TO_HANDLE(header);
}

JNIEXPORT jlong JNICALL FN(LockFreeSingleBuffer, nParse)(JNIEnv *env, jclass clazz, jobject backend) {
    int64_t capacity;
    uint8_t *base = direct_buffer(env, backend, &capacity);
    if (!base || capacity < (int64_t) sizeof(single_header)) return 0;
    const single_header *header = (const single_header *) base;
    if (header->magic != SINGLE_MAGIC || header->version != BUFFER_VERSION) return 0;
    atomic_thread_fence(memory_order_acquire);
    if (header->payloadSize < 0 || single_size(header->payloadSize) > capacity) return 0;
    return TO_HANDLE(base);
}

JNIEXPORT jobject JNICALL FN(LockFreeSingleBuffer, nGetPayload)(JNIEnv *env, jobject thiz, jlong handle) {
    return (*env)->NewDirectByteBuffer(env, (uint8_t *) SINGLE(handle) + ALIGN_UP((int64_t) sizeof(single_header)),
                                       SINGLE(handle)->payloadSize);
}

JNIEXPORT void JNICALL FN(LockFreeSingleBuffer, nBeginWrite)(JNIEnv *env, jobject thiz, jlong handle, jobject state) {
    single_header *header = SINGLE(handle);
    uint32_t sequence = atomic_load_explicit(&header->sequence, memory_order_relaxed) + 1;
    atomic_store_explicit(&header->sequence, sequence, memory_order_relaxed);
    atomic_thread_fence(memory_order_release);
    (*env)->SetIntField(env, state, single_sequence, (jint) sequence);
}

JNIEXPORT void JNICALL FN(LockFreeSingleBuffer, nEndWrite)(JNIEnv *env, jobject thiz, jlong handle, jobject state) {
    uint32_t sequence = (uint32_t) (*env)->GetIntField(env, state, single_sequence);
    atomic_store_explicit(&SINGLE(handle)->sequence, sequence + 1, memory_order_release);
}

JNIEXPORT jboolean JNICALL FN(LockFreeSingleBuffer, nBeginRead)(JNIEnv *env, jobject thiz, jlong handle, jobject state) {
    uint32_t sequence = atomic_load_explicit(&SINGLE(handle)->sequence, memory_order_acquire);
    (*env)->SetIntField(env, state, single_sequence, (jint) sequence);
    return (sequence & 1) == 0;
}

JNIEXPORT jboolean JNICALL FN(LockFreeSingleBuffer, nCheckRead)(JNIEnv *env, jobject thiz, jlong handle, jobject state) {
    atomic_thread_fence(memory_order_acquire);
    uint32_t sequence = atomic_load_explicit(&SINGLE(handle)->sequence, memory_order_relaxed);
    return sequence == (uint32_t) (*env)->GetIntField(env, state, single_sequence);
}

JNIEXPORT void JNICALL FN(LockFreeSingleBuffer, nDump)(JNIEnv *env, jobject thiz, jlong handle) {
    LOG("LockFreeSingleBuffer %p payloadSize=%d sequence=%u", (void *) SINGLE(handle),
        SINGLE(handle)->payloadSize, atomic_load(&SINGLE(handle)->sequence));
}

JNIEXPORT void JNICALL FN(LockFreeSingleBuffer, nDestroy)(JNIEnv *env, jobject thiz, jlong handle) {
    /* The header belongs to the backing buffer; there is nothing of this handle's own to free. */
}

/* ---------------------------------------------------------------------------------------------
 * JniHelper
 */
JNIEXPORT jlong JNICALL FN(JniHelper, nGetFieldID)(JNIEnv *env, jclass clazz, jclass target, jstring name, jstring signature) {
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    const char *s = (*env)->GetStringUTFChars(env, signature, NULL);
    jfieldID id = (*env)->GetFieldID(env, target, n, s);
    (*env)->ReleaseStringUTFChars(env, signature, s);
    (*env)->ReleaseStringUTFChars(env, name, n);
    return (jlong) (intptr_t) id;
}

JNIEXPORT jlong JNICALL FN(JniHelper, nGetMethodID)(JNIEnv *env, jclass clazz, jclass target, jstring name, jstring signature) {
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    const char *s = (*env)->GetStringUTFChars(env, signature, NULL);
    jmethodID id = (*env)->GetMethodID(env, target, n, s);
    (*env)->ReleaseStringUTFChars(env, signature, s);
    (*env)->ReleaseStringUTFChars(env, name, n);
    return (jlong) (intptr_t) id;
}
