#!/bin/sh
# Update stand-in file: not a real installer.
echo "Device Updater 1.1.0 installer"
