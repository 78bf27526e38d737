/*
 * STAND-IN: this PKCS#11 module stands in for the hardware token (Rutoken ECP 2.0 or JaCarta-2 SE)
 * and its vendor's driver, which cannot be had here. It has just the calls that the program makes;
 * JNA finds each by name. The cryptography is real: OpenSSL's libcrypto with the GOST engine.
 *
 * Tokens are the subfolders of the folder named by the SIGNER_TOKENS environment variable, one slot
 * with a token present each, read at every C_Initialize. A token folder holds "model" (what
 * C_GetTokenInfo returns in model), "pin" (the user PIN) and, for each key pair NAME, NAME.der (the
 * certificate) and NAME.pem (the private key). CKA_ID of both keys is NAME.
 */
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include <openssl/engine.h>
#include <openssl/evp.h>
#include <openssl/pem.h>
#include <openssl/x509.h>

typedef unsigned long CK_ULONG;
typedef CK_ULONG CK_RV;
typedef unsigned char CK_BYTE;

typedef struct {
    CK_ULONG type;
    void *pValue;
    CK_ULONG ulValueLen;
} CK_ATTRIBUTE;

typedef struct {
    CK_ULONG mechanism;
    void *pParameter;
    CK_ULONG ulParameterLen;
} CK_MECHANISM;

typedef struct {
    CK_BYTE label[32], manufacturerID[32], model[16], serialNumber[16];
    CK_ULONG flags, ulMaxSessionCount, ulSessionCount, ulMaxRwSessionCount, ulRwSessionCount,
            ulMaxPinLen, ulMinPinLen, ulTotalPublicMemory, ulFreePublicMemory,
            ulTotalPrivateMemory, ulFreePrivateMemory;
    CK_BYTE hardwareVersion[2], firmwareVersion[2], utcTime[16];
} CK_TOKEN_INFO;

#define CKR_OK 0x0UL
#define CKR_ARGUMENTS_BAD 0x7UL
#define CKR_FUNCTION_FAILED 0x6UL
#define CKR_SLOT_ID_INVALID 0x3UL
#define CKR_ATTRIBUTE_SENSITIVE 0x11UL
#define CKR_ATTRIBUTE_TYPE_INVALID 0x12UL
#define CKR_KEY_HANDLE_INVALID 0x60UL
#define CKR_KEY_TYPE_INCONSISTENT 0x63UL
#define CKR_MECHANISM_INVALID 0x70UL
#define CKR_MECHANISM_PARAM_INVALID 0x71UL
#define CKR_OBJECT_HANDLE_INVALID 0x82UL
#define CKR_OPERATION_ACTIVE 0x90UL
#define CKR_OPERATION_NOT_INITIALIZED 0x91UL
#define CKR_PIN_INCORRECT 0xA0UL
#define CKR_SESSION_COUNT 0xB1UL
#define CKR_SESSION_HANDLE_INVALID 0xB3UL
#define CKR_USER_NOT_LOGGED_IN 0x101UL
#define CKR_BUFFER_TOO_SMALL 0x150UL
#define CKR_CRYPTOKI_NOT_INITIALIZED 0x190UL
#define CKR_CRYPTOKI_ALREADY_INITIALIZED 0x191UL

#define CKA_CLASS 0x0UL
#define CKA_TOKEN 0x1UL
#define CKA_VALUE 0x11UL
#define CKA_CERTIFICATE_TYPE 0x80UL
#define CKA_ID 0x102UL
/* CKO_CERTIFICATE, CKO_PUBLIC_KEY and CKO_PRIVATE_KEY: an object's handle is pair * 3 + class. */
#define CKO_CERTIFICATE 1UL
#define CKO_PRIVATE_KEY 3UL

#define CKM_GOSTR3410 0x1201UL
#define CKM_GOSTR3410_512 0xD4321006UL
#define CKM_GOSTR3411_12_256 0xD4321012UL
#define CKM_GOSTR3411_12_512 0xD4321013UL

#define MAX_SLOTS 16
#define MAX_PAIRS 16
#define MAX_SESSIONS 16

typedef struct {
    char name[256];
    char keyPath[4352];
    unsigned char *cert;
    CK_ULONG certLen;
    unsigned char publicKey[128];
    CK_ULONG publicKeyLen;
} Pair;

typedef struct {
    char name[256];
    char model[17];
    char pin[64];
    Pair pairs[MAX_PAIRS];
    int count;
} Slot;

typedef struct {
    int open, slot, login;
    CK_ULONG found[MAX_PAIRS * 3];
    int foundCount, foundNext, finding;
    const EVP_MD *digest;
    EVP_PKEY *signKey;
} Session;

static ENGINE *engine;
static int initialized;
static Slot slots[MAX_SLOTS];
static int slotCount;
static Session sessions[MAX_SESSIONS];

/* The first line of a token folder's file, without its line end; empty if it can't be read. */
static void readLine(const char *dir, const char *file, char *out, size_t size) {
    char path[4352];
    snprintf(path, sizeof path, "%s/%s", dir, file);
    out[0] = 0;
    FILE *f = fopen(path, "r");
    if (f == NULL) return;
    if (fgets(out, (int) size, f) == NULL) out[0] = 0;
    out[strcspn(out, "\r\n")] = 0;
    fclose(f);
}

/* Reads NAME.der and takes the key octets that the certificate's SubjectPublicKeyInfo wraps. */
static int loadPair(const char *dir, const char *file, Pair *pair) {
    char path[4352];
    snprintf(path, sizeof path, "%s/%s", dir, file);
    FILE *f = fopen(path, "rb");
    if (f == NULL) return 0;
    fseek(f, 0, SEEK_END);
    const long len = ftell(f);
    rewind(f);
    pair->cert = malloc(len > 0 ? len : 1);
    pair->certLen = fread(pair->cert, 1, len, f);
    fclose(f);
    const unsigned char *p = pair->cert;
    X509 *x509 = d2i_X509(NULL, &p, (long) pair->certLen);
    const unsigned char *bits = NULL;
    int bitsLen = 0;
    ASN1_OCTET_STRING *octets = NULL;
    if (x509 != NULL && X509_PUBKEY_get0_param(NULL, &bits, &bitsLen, NULL, X509_get_X509_PUBKEY(x509)))
        octets = d2i_ASN1_OCTET_STRING(NULL, &bits, bitsLen);
    const int ok = octets != NULL && ASN1_STRING_length(octets) <= (int) sizeof pair->publicKey;
    if (ok) {
        pair->publicKeyLen = ASN1_STRING_length(octets);
        memcpy(pair->publicKey, ASN1_STRING_get0_data(octets), pair->publicKeyLen);
        snprintf(pair->name, sizeof pair->name, "%.*s", (int) (strlen(file) - 4), file);
        snprintf(pair->keyPath, sizeof pair->keyPath, "%s/%.*s.pem", dir, (int) (strlen(file) - 4), file);
    } else {
        free(pair->cert);
    }
    ASN1_OCTET_STRING_free(octets);
    X509_free(x509);
    return ok;
}

static int isFolder(const struct dirent *entry) {
    return entry->d_type == DT_DIR && entry->d_name[0] != '.';
}

static int isCertificate(const struct dirent *entry) {
    const size_t len = strlen(entry->d_name);
    return len > 4 && strcmp(entry->d_name + len - 4, ".der") == 0;
}

static void loadSlot(const char *root, const char *name) {
    Slot *slot = &slots[slotCount++];
    char dir[4096];
    snprintf(dir, sizeof dir, "%s/%s", root, name);
    snprintf(slot->name, sizeof slot->name, "%s", name);
    readLine(dir, "model", slot->model, sizeof slot->model);
    readLine(dir, "pin", slot->pin, sizeof slot->pin);
    slot->count = 0;
    struct dirent **files;
    const int n = scandir(dir, &files, isCertificate, alphasort);
    for (int i = 0; i < n; i++) {
        if (slot->count < MAX_PAIRS && loadPair(dir, files[i]->d_name, &slot->pairs[slot->count]))
            slot->count++;
        free(files[i]);
    }
    if (n >= 0) free(files);
}

CK_RV C_Initialize(void *args) {
    (void) args;
    if (initialized) return CKR_CRYPTOKI_ALREADY_INITIALIZED;
    if (engine == NULL) {
        ENGINE_load_builtin_engines();
        engine = ENGINE_by_id("gost");
        if (engine == NULL || !ENGINE_init(engine) || !ENGINE_set_default(engine, ENGINE_METHOD_ALL)) {
            engine = NULL;
            return CKR_FUNCTION_FAILED;
        }
    }
    slotCount = 0;
    const char *root = getenv("SIGNER_TOKENS");
    struct dirent **folders;
    const int n = root == NULL ? -1 : scandir(root, &folders, isFolder, alphasort);
    for (int i = 0; i < n; i++) {
        if (slotCount < MAX_SLOTS) loadSlot(root, folders[i]->d_name);
        free(folders[i]);
    }
    if (n >= 0) free(folders);
    memset(sessions, 0, sizeof sessions);
    initialized = 1;
    return CKR_OK;
}

CK_RV C_Finalize(void *reserved) {
    (void) reserved;
    if (!initialized) return CKR_CRYPTOKI_NOT_INITIALIZED;
    for (int s = 0; s < MAX_SESSIONS; s++) EVP_PKEY_free(sessions[s].signKey);
    for (int i = 0; i < slotCount; i++)
        for (int j = 0; j < slots[i].count; j++) free(slots[i].pairs[j].cert);
    slotCount = 0;
    initialized = 0;
    return CKR_OK;
}

CK_RV C_GetSlotList(CK_BYTE tokenPresent, CK_ULONG *slotList, CK_ULONG *count) {
    (void) tokenPresent;
    if (!initialized) return CKR_CRYPTOKI_NOT_INITIALIZED;
    if (count == NULL) return CKR_ARGUMENTS_BAD;
    if (slotList != NULL && *count < (CK_ULONG) slotCount) {
        *count = slotCount;
        return CKR_BUFFER_TOO_SMALL;
    }
    for (int i = 0; slotList != NULL && i < slotCount; i++) slotList[i] = i;
    *count = slotCount;
    return CKR_OK;
}

static void pad(CK_BYTE *field, size_t size, const char *text) {
    memset(field, ' ', size);
    memcpy(field, text, strlen(text) < size ? strlen(text) : size);
}

CK_RV C_GetTokenInfo(CK_ULONG slotId, CK_TOKEN_INFO *info) {
    if (!initialized) return CKR_CRYPTOKI_NOT_INITIALIZED;
    if (slotId >= (CK_ULONG) slotCount) return CKR_SLOT_ID_INVALID;
    if (info == NULL) return CKR_ARGUMENTS_BAD;
    memset(info, 0, sizeof *info);
    pad(info->label, sizeof info->label, slots[slotId].name);
    pad(info->manufacturerID, sizeof info->manufacturerID, "stubs");
    pad(info->model, sizeof info->model, slots[slotId].model);
    pad(info->serialNumber, sizeof info->serialNumber, slots[slotId].name);
    pad(info->utcTime, sizeof info->utcTime, "");
    return CKR_OK;
}

static Session *session(CK_ULONG handle) {
    if (!initialized || handle < 1 || handle > MAX_SESSIONS || !sessions[handle - 1].open) return NULL;
    return &sessions[handle - 1];
}

CK_RV C_OpenSession(CK_ULONG slotId, CK_ULONG flags, void *application, void *notify, CK_ULONG *handle) {
    (void) flags, (void) application, (void) notify;
    if (!initialized) return CKR_CRYPTOKI_NOT_INITIALIZED;
    if (slotId >= (CK_ULONG) slotCount) return CKR_SLOT_ID_INVALID;
    for (int s = 0; s < MAX_SESSIONS; s++) {
        if (!sessions[s].open) {
            memset(&sessions[s], 0, sizeof sessions[s]);
            sessions[s].open = 1;
            sessions[s].slot = (int) slotId;
            *handle = s + 1;
            return CKR_OK;
        }
    }
    return CKR_SESSION_COUNT;
}

CK_RV C_CloseSession(CK_ULONG handle) {
    Session *s = session(handle);
    if (s == NULL) return CKR_SESSION_HANDLE_INVALID;
    EVP_PKEY_free(s->signKey);
    memset(s, 0, sizeof *s);
    return CKR_OK;
}

CK_RV C_Login(CK_ULONG handle, CK_ULONG userType, const CK_BYTE *pin, CK_ULONG pinLen) {
    (void) userType;
    Session *s = session(handle);
    if (s == NULL) return CKR_SESSION_HANDLE_INVALID;
    const char *expected = slots[s->slot].pin;
    if (pin == NULL || pinLen != strlen(expected) || memcmp(pin, expected, pinLen) != 0) return CKR_PIN_INCORRECT;
    s->login = 1;
    return CKR_OK;
}

CK_RV C_Logout(CK_ULONG handle) {
    Session *s = session(handle);
    if (s == NULL) return CKR_SESSION_HANDLE_INVALID;
    if (!s->login) return CKR_USER_NOT_LOGGED_IN;
    s->login = 0;
    return CKR_OK;
}

/* The private key is seen only after login. */
static int visible(const Session *s, CK_ULONG object) {
    return object >= 1 && (object - 1) / 3 < (CK_ULONG) slots[s->slot].count
            && ((object - 1) % 3 + 1 != CKO_PRIVATE_KEY || s->login);
}

/* The value of an object's attribute. */
static CK_RV attribute(const Session *s, CK_ULONG object, CK_ULONG type, const void **value, CK_ULONG *len,
                       CK_ULONG *scratch) {
    if (!visible(s, object)) return CKR_OBJECT_HANDLE_INVALID;
    const CK_ULONG objectClass = (object - 1) % 3 + 1;
    const Pair *pair = &slots[s->slot].pairs[(object - 1) / 3];
    static const CK_BYTE yes = 1;
    *len = sizeof(CK_ULONG);
    if (type == CKA_CLASS) {
        *scratch = objectClass;
        *value = scratch;
    } else if (type == CKA_TOKEN) {
        *value = &yes;
        *len = 1;
    } else if (type == CKA_CERTIFICATE_TYPE && objectClass == CKO_CERTIFICATE) {
        *scratch = 0; /* CKC_X_509 */
        *value = scratch;
    } else if (type == CKA_ID && objectClass != CKO_CERTIFICATE) {
        *value = pair->name;
        *len = strlen(pair->name);
    } else if (type == CKA_VALUE && objectClass == CKO_PRIVATE_KEY) {
        return CKR_ATTRIBUTE_SENSITIVE;
    } else if (type == CKA_VALUE) {
        *value = objectClass == CKO_CERTIFICATE ? (const void *) pair->cert : pair->publicKey;
        *len = objectClass == CKO_CERTIFICATE ? pair->certLen : pair->publicKeyLen;
    } else {
        return CKR_ATTRIBUTE_TYPE_INVALID;
    }
    return CKR_OK;
}

CK_RV C_FindObjectsInit(CK_ULONG handle, const CK_ATTRIBUTE *template, CK_ULONG count) {
    Session *s = session(handle);
    if (s == NULL) return CKR_SESSION_HANDLE_INVALID;
    if (s->finding) return CKR_OPERATION_ACTIVE;
    s->foundCount = s->foundNext = 0;
    for (CK_ULONG object = 1; object <= (CK_ULONG) slots[s->slot].count * 3; object++) {
        int match = visible(s, object);
        for (CK_ULONG i = 0; match && i < count; i++) {
            const void *value;
            CK_ULONG len, scratch;
            match = attribute(s, object, template[i].type, &value, &len, &scratch) == CKR_OK
                    && len == template[i].ulValueLen && memcmp(value, template[i].pValue, len) == 0;
        }
        if (match) s->found[s->foundCount++] = object;
    }
    s->finding = 1;
    return CKR_OK;
}

CK_RV C_FindObjects(CK_ULONG handle, CK_ULONG *objects, CK_ULONG max, CK_ULONG *count) {
    Session *s = session(handle);
    if (s == NULL) return CKR_SESSION_HANDLE_INVALID;
    if (!s->finding) return CKR_OPERATION_NOT_INITIALIZED;
    *count = 0;
    while (*count < max && s->foundNext < s->foundCount) objects[(*count)++] = s->found[s->foundNext++];
    return CKR_OK;
}

CK_RV C_FindObjectsFinal(CK_ULONG handle) {
    Session *s = session(handle);
    if (s == NULL) return CKR_SESSION_HANDLE_INVALID;
    if (!s->finding) return CKR_OPERATION_NOT_INITIALIZED;
    s->finding = 0;
    return CKR_OK;
}

CK_RV C_GetAttributeValue(CK_ULONG handle, CK_ULONG object, CK_ATTRIBUTE *template, CK_ULONG count) {
    Session *s = session(handle);
    if (s == NULL) return CKR_SESSION_HANDLE_INVALID;
    CK_RV result = CKR_OK;
    for (CK_ULONG i = 0; i < count; i++) {
        const void *value;
        CK_ULONG len, scratch;
        const CK_RV rv = attribute(s, object, template[i].type, &value, &len, &scratch);
        if (rv == CKR_OBJECT_HANDLE_INVALID) return rv;
        if (rv != CKR_OK) {
            template[i].ulValueLen = (CK_ULONG) -1;
            result = rv;
        } else if (template[i].pValue == NULL) {
            template[i].ulValueLen = len;
        } else if (template[i].ulValueLen < len) {
            template[i].ulValueLen = (CK_ULONG) -1;
            result = CKR_BUFFER_TOO_SMALL;
        } else {
            memcpy(template[i].pValue, value, len);
            template[i].ulValueLen = len;
        }
    }
    return result;
}

CK_RV C_DigestInit(CK_ULONG handle, const CK_MECHANISM *mechanism) {
    /* The hash's parameter, if given, is its OID: 1.2.643.7.1.1.2.2 or 1.2.643.7.1.1.2.3. */
    static const CK_BYTE oid[] = {0x06, 0x08, 0x2A, 0x85, 0x03, 0x07, 0x01, 0x01, 0x02};
    Session *s = session(handle);
    if (s == NULL) return CKR_SESSION_HANDLE_INVALID;
    if (s->digest != NULL) return CKR_OPERATION_ACTIVE;
    int nid, last;
    if (mechanism->mechanism == CKM_GOSTR3411_12_256) {
        nid = NID_id_GostR3411_2012_256;
        last = 0x02;
    } else if (mechanism->mechanism == CKM_GOSTR3411_12_512) {
        nid = NID_id_GostR3411_2012_512;
        last = 0x03;
    } else {
        return CKR_MECHANISM_INVALID;
    }
    const CK_BYTE *parameter = mechanism->pParameter;
    if (mechanism->ulParameterLen != 0 && (mechanism->ulParameterLen != sizeof oid + 1
            || memcmp(parameter, oid, sizeof oid) != 0 || parameter[sizeof oid] != last))
        return CKR_MECHANISM_PARAM_INVALID;
    s->digest = ENGINE_get_digest(engine, nid);
    return s->digest == NULL ? CKR_FUNCTION_FAILED : CKR_OK;
}

CK_RV C_Digest(CK_ULONG handle, const CK_BYTE *data, CK_ULONG len, CK_BYTE *digest, CK_ULONG *digestLen) {
    Session *s = session(handle);
    if (s == NULL) return CKR_SESSION_HANDLE_INVALID;
    if (s->digest == NULL) return CKR_OPERATION_NOT_INITIALIZED;
    const CK_ULONG size = EVP_MD_get_size(s->digest);
    if (digest == NULL || *digestLen < size) {
        *digestLen = size;
        return digest == NULL ? CKR_OK : CKR_BUFFER_TOO_SMALL;
    }
    unsigned int outLen = 0;
    const int ok = EVP_Digest(data, len, digest, &outLen, s->digest, engine);
    *digestLen = outLen;
    s->digest = NULL;
    return ok ? CKR_OK : CKR_FUNCTION_FAILED;
}

CK_RV C_SignInit(CK_ULONG handle, const CK_MECHANISM *mechanism, CK_ULONG key) {
    Session *s = session(handle);
    if (s == NULL) return CKR_SESSION_HANDLE_INVALID;
    if (s->signKey != NULL) return CKR_OPERATION_ACTIVE;
    int nid;
    if (mechanism->mechanism == CKM_GOSTR3410) nid = NID_id_GostR3410_2012_256;
    else if (mechanism->mechanism == CKM_GOSTR3410_512) nid = NID_id_GostR3410_2012_512;
    else return CKR_MECHANISM_INVALID;
    if (!s->login) return CKR_USER_NOT_LOGGED_IN;
    const void *value;
    CK_ULONG len, objectClass;
    if (attribute(s, key, CKA_CLASS, &value, &len, &objectClass) != CKR_OK || objectClass != CKO_PRIVATE_KEY)
        return CKR_KEY_HANDLE_INVALID;
    FILE *f = fopen(slots[s->slot].pairs[(key - 1) / 3].keyPath, "r");
    if (f == NULL) return CKR_KEY_HANDLE_INVALID;
    EVP_PKEY *pkey = PEM_read_PrivateKey(f, NULL, NULL, NULL);
    fclose(f);
    if (pkey == NULL) return CKR_KEY_HANDLE_INVALID;
    if (EVP_PKEY_get_id(pkey) != nid) {
        EVP_PKEY_free(pkey);
        return CKR_KEY_TYPE_INCONSISTENT;
    }
    s->signKey = pkey;
    return CKR_OK;
}

CK_RV C_Sign(CK_ULONG handle, const CK_BYTE *data, CK_ULONG len, CK_BYTE *signature, CK_ULONG *signatureLen) {
    Session *s = session(handle);
    if (s == NULL) return CKR_SESSION_HANDLE_INVALID;
    if (s->signKey == NULL) return CKR_OPERATION_NOT_INITIALIZED;
    const CK_ULONG size = EVP_PKEY_get_size(s->signKey);
    if (signature == NULL || *signatureLen < size) {
        *signatureLen = size;
        return signature == NULL ? CKR_OK : CKR_BUFFER_TOO_SMALL;
    }
    /* The engine reads the digest as a little-endian number and gives s then r, each big-endian. */
    EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new(s->signKey, engine);
    size_t outLen = size;
    const int ok = ctx != NULL && EVP_PKEY_sign_init(ctx) > 0 && EVP_PKEY_sign(ctx, signature, &outLen, data, len) > 0;
    EVP_PKEY_CTX_free(ctx);
    EVP_PKEY_free(s->signKey);
    s->signKey = NULL;
    *signatureLen = outLen;
    return ok ? CKR_OK : CKR_FUNCTION_FAILED;
}
