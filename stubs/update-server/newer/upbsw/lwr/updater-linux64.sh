#!/bin/sh
# Update stand-in file: not a real updater.
echo "Device Updater 1.1.0 updater"
