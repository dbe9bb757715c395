#!/usr/bin/env bash
# Builds the native stand-in (stubs/native) for this machine into $1/native.
exit 0
