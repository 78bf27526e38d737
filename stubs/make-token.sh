#!/usr/bin/env bash
# STAND-IN: makes a token folder for the stand-in PKCS#11 module (see pkcs11-token.c): a GOST R
# 34.10-2012 256-bit key pair and a certificate valid from the start of today for a year.
# Usage: make-token.sh FOLDER [MODEL] [PIN]   (defaults: "Rutoken ECP", 12345678)
set -eu
dir=$1
model=${2:-Rutoken ECP}
pin=${3:-12345678}
mkdir -p "$dir"
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
run() { "$@" > "$work/log" 2>&1 || { cat "$work/log" >&2; exit 1; }; }
printf '%s\n' "$model" > "$dir/model"
printf '%s\n' "$pin" > "$dir/pin"
cat > "$work/ca.cnf" <<CNF
[ca]
default_ca = token
[token]
database = $work/index.txt
new_certs_dir = $work
policy = any
rand_serial = yes
default_md = md_gost12_256
string_mask = utf8only
[any]
organizationName = optional
CNF
touch "$work/index.txt"
run openssl genpkey -engine gost -algorithm gost2012_256 -pkeyopt paramset:A -out "$dir/key.pem"
run openssl req -engine gost -new -utf8 -key "$dir/key.pem" -out "$work/req.pem" \
    -subj "/O=ООО Ромашка/1.2.643.100.1=1027700132195/SN=Иванов/GN=Иван Петрович"
run openssl ca -engine gost -batch -selfsign -preserveDN -utf8 -notext -config "$work/ca.cnf" \
    -keyfile "$dir/key.pem" -in "$work/req.pem" -out "$work/cert.pem" \
    -startdate "$(date +%Y%m%d)000000Z" -enddate "$(date -d "+1 year" +%Y%m%d)000000Z"
openssl x509 -in "$work/cert.pem" -outform DER -out "$dir/key.der"
