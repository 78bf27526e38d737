#!/usr/bin/env bash
# STAND-IN: builds the PKCS#11 module that stands in for the token and its vendor's driver, into
# stubs/build under both names that the program loads (set jna.library.path to that folder).
set -eu
cd "$(dirname "$0")"
mkdir -p build
gcc -O2 -Wall -Wno-deprecated-declarations -shared -fPIC -o build/librtPKCS11ECP.so pkcs11-token.c -lcrypto
cp build/librtPKCS11ECP.so build/libjcPKCS11-2.so
