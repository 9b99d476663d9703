#!/bin/sh
# Builds the suite when needed and opens it in MicroEmulator's phone window, whose launcher lists
# KKJConv and KKJSetup. Extra arguments go to the emulator, e.g. the Nokia E61 stand-in:
#   ./start.sh --device org/microemu/device/default/nokia-e61.xml
set -e
cd "$(dirname "$0")"
if [ ! -f target/KKJConv.jar ] || [ -n "$(find pom.xml src/main stubs -newer target/KKJConv.jar | head -n 1)" ]; then
  mvn -q -DskipTests package
fi
[ -f target/classpath.txt ] && [ target/classpath.txt -nt pom.xml ] ||
  mvn -q dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/classpath.txt
# The code's default paths use the root E:/, a folder of the emulator's file system.
fs=$(sed -n 's/.*name="fsRoot" value="\([^"]*\)".*/\1/p' "$HOME/.microemulator/config2.xml" 2>/dev/null | head -n 1)
mkdir -p "${fs:-$HOME/.microemulator/filesystem}/E:"
exec java -cp "$(cat target/classpath.txt):target/KKJConv-stubs.jar" start/OpenSuite.java \
  --impl org.microemu.cldc.file.FileSystem --impl sms.SmsNetwork "$@" target/KKJConv.jar
