# Runs on the device: records who ran it and over which connection, then removes itself.
id -un > /tmp/upbexec/script.txt
echo "$SSH_CONNECTION" >> /tmp/upbexec/script.txt
rm -f "$0"
