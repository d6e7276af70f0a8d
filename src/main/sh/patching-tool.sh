#!/bin/sh
# Runs the patching tool from its own folder: the profile files, patches/ and lib/ are read from there.
cd "$(dirname "$0")" || exit 1
exec java -jar lib/patching-tool.jar "$@"
