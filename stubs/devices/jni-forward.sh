#!/usr/bin/env bash
# Builds a stand-in native library for a device that is not here. Each native method of the
# project's class gets a C function that only hands the call on to a static Java method of the
# same name in the stand-in class (stubs/devices/src/main/java), with the calling object first and
# every object argument typed as Object (String stays String). The device logic lives in Java.
#   jni-forward.sh <source root> <class> <stand-in class> <out dir> <file name>...
# The JavaScript bridge stand-in is taken from $JSOBJECT_CLASSES (the JDK's own copy is left out).
set -euo pipefail
src=$1 cls=$2 target=$3 out=$4; shift 4
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
work=$(mktemp -d); trap 'rm -rf "$work"' EXIT
javac -nowarn --limit-modules java.se -cp "${JSOBJECT_CLASSES:-}" -h "$work" -d "$work/classes" -sourcepath "$src" "$src/${cls//.//}.java" 2>/dev/null
awk -v target="${target//.//}" '
BEGIN {
	print "#include <jni.h>"
	print "static jclass target(JNIEnv *env) {"
	print "\tstatic jclass c = NULL;"
	print "\tif (c == NULL) { jclass l = (*env)->FindClass(env, \"" target "\"); if (l != NULL) c = (*env)->NewGlobalRef(env, l); }"
	print "\treturn c;"
	print "}"
	split("jboolean:Boolean:z jbyte:Byte:b jchar:Char:c jshort:Short:s jint:Int:i jlong:Long:j jfloat:Float:f jdouble:Double:d", t, " ")
	for (k in t) { split(t[k], p, ":"); call[p[1]] = p[2]; field[p[1]] = p[3] }
}
/\* Method:/ { method = $3 }
/\* Signature:/ {
	sig = $3; args = substr(sig, 2, index(sig, ")") - 2); ret = substr(sig, index(sig, ")") + 1)
	gsub(/Ljava\/lang\/String;/, "#", args); gsub(/L[^;]*;/, "Ljava/lang/Object;", args); gsub(/#/, "Ljava/lang/String;", args)
	if (ret ~ /^L/ && ret != "Ljava/lang/String;") ret = "Ljava/lang/Object;"
	jsig = "(Ljava/lang/Object;" args ")" ret
}
/^JNIEXPORT/ { rtype = $2; fname = $4 }
/^  \(JNIEnv/ {
	line = $0; gsub(/^  \(|\);$/, "", line); n = split(line, types, ", ")
	params = "JNIEnv *env"; body = ""
	for (i = 2; i <= n; i++) {
		params = params ", " types[i] " a" i
		f = (types[i] in field) ? field[types[i]] : "l"
		body = body "\tv[" i - 2 "]." f " = a" i ";\n"
	}
	kind = (rtype == "void") ? "Void" : (rtype in call) ? call[rtype] : "Object"
	print "JNIEXPORT " rtype " JNICALL " fname "(" params ") {"
	print "\tstatic jmethodID m = NULL;"
	print "\tjvalue v[" n - 1 "];"
	printf "%s", body
	print "\tjclass c = target(env);"
	print "\tif (c != NULL && m == NULL) m = (*env)->GetStaticMethodID(env, c, \"" method "\", \"" jsig "\");"
	if (kind == "Void") print "\tif (m != NULL) (*env)->CallStaticVoidMethodA(env, c, m, v);"
	else if (kind == "Object") print "\treturn m == NULL ? NULL : (" rtype ") (*env)->CallStaticObjectMethodA(env, c, m, v);"
	else print "\treturn m == NULL ? 0 : (*env)->CallStatic" kind "MethodA(env, c, m, v);"
	print "}"
}' "$work"/*.h > "$work/forward.c"
mkdir -p "$out"
gcc -shared -fPIC -O1 -I"$jdk/include" -I"$jdk/include/linux" -o "$work/lib.so" "$work/forward.c"
# a new file, not one written over: a running program keeps the library it loaded
for name in "$@"; do cp "$work/lib.so" "$out/.$name.new"; mv -f "$out/.$name.new" "$out/$name"; done
