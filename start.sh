#!/usr/bin/env bash
# Starts the program in order: BlueCove's emulated Bluetooth air, the
# controller stand-in (first device, 0B1000000000, in the foreground,
# reading typed lines), and MicroEmulator's phone window with the MIDlet
# and program.jad. Needs a display (DISPLAY set; Xvfb will do) and a
# build first: mvn -B package
set -eu
cd "$(dirname "$0")"
cp="target/classes:target/test-classes:$(cat target/classpath.txt)"
air="-Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost"
java -cp "$cp" -Dbluecove.emulator.properties=stubs/bluecove.emulator.properties \
	com.intel.bluetooth.rmi.Server &
pids=$!
trap 'kill $pids 2>/dev/null' EXIT
sleep 2
(sleep 3; exec java -cp "$cp" $air org.microemu.app.Main GameMIDlet --propertiesjad program.jad) &
pids="$pids $!"
java -cp "$cp" $air -Dbluecove.deviceAddress=0B1000000000 ControllerStandIn
