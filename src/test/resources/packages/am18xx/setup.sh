#!/bin/sh
# Setup script: the board runs it after the kernel booted; the variables above it come from the package.
ROOTFS="rootfs.img"
echo "Setting up $HOSTNAME (factory reset: $FACTORY_RESET)"
tftp -g -r "$ROOTFS" "$serverip"
