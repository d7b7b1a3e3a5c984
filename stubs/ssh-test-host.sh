#!/bin/sh
# Test host for the exec job over SSH: not part of the product. It runs Debian's OpenSSH server
# (openssh-server) on the TEST-NET-3 address 203.0.113.2 in the network namespace "upbssh", reached from
# here through a veth pair (this side 203.0.113.1), so `exec --ssh 203.0.113.2` takes the SSH path and
# not the local one. The server's host key is generated into /tmp/upbssh. The client is root with the
# keys in ~/.ssh, as GenericSshSession logs in; a key is generated there only if none exists, and the
# server accepts the public halves of those keys from its own AuthorizedKeysFile. The server sees
# /usr/share through an overlay whose upper layer is /tmp/upbssh/usr-share, so the board's
# /usr/share/lwr-upb/version.info is /tmp/upbssh/usr-share/lwr-upb/version.info here and this
# machine's /usr stays untouched. Needs root, iproute2 and openssh-server.
# Usage: ssh-test-host.sh start|stop   (each may be repeated)
NS=upbssh
DIR=/tmp/upbssh
KEYS="id_rsa id_ecdsa id_ed25519 id_dsa"

running() {
	[ -f "$DIR/sshd.pid" ] && kill -0 "$(cat "$DIR/sshd.pid")" 2>/dev/null
}

case "$1" in
start)
	set -e
	mkdir -p "$DIR/usr-share/lwr-upb" "$DIR/work" /run/sshd
	if ! ip -n "$NS" link show lo >/dev/null 2>&1; then
		ip link del upbssh0 2>/dev/null || true
		ip netns del "$NS" 2>/dev/null || true
		ip netns add "$NS"
	fi
	if ! ip link show upbssh0 >/dev/null 2>&1; then
		ip link add upbssh0 type veth peer name upbssh1 netns "$NS"
		ip addr add 203.0.113.1/24 dev upbssh0
		ip -n "$NS" addr add 203.0.113.2/24 dev upbssh1
	fi
	ip link set upbssh0 up
	ip -n "$NS" link set upbssh1 up
	ip -n "$NS" link set lo up
	[ -f "$DIR/host_key" ] || ssh-keygen -q -t ed25519 -N '' -f "$DIR/host_key"
	mkdir -p -m 700 "$HOME/.ssh"
	found=
	for k in $KEYS; do [ -f "$HOME/.ssh/$k" ] && found=1; done
	if [ -z "$found" ]; then
		ssh-keygen -q -t ed25519 -N '' -C upbssh-test -f "$HOME/.ssh/id_ed25519"
		touch "$DIR/generated-client-key"
	fi
	: > "$DIR/authorized_keys"
	for k in $KEYS; do
		[ -f "$HOME/.ssh/$k" ] && ssh-keygen -y -P '' -f "$HOME/.ssh/$k" >> "$DIR/authorized_keys" 2>/dev/null || true
	done
	if ! running; then
		cat > "$DIR/sshd_config" <<EOF
ListenAddress 203.0.113.2
HostKey $DIR/host_key
PidFile $DIR/sshd.pid
AuthorizedKeysFile $DIR/authorized_keys
PermitRootLogin prohibit-password
PasswordAuthentication no
KbdInteractiveAuthentication no
UsePAM no
StrictModes no
Subsystem sftp /usr/lib/openssh/sftp-server
EOF
		rm -f "$DIR/sshd.pid"
		# ip netns exec gives the server its own mount namespace, so the overlay stays its own.
		ip netns exec "$NS" sh -c "mount -t overlay overlay -o lowerdir=/usr/share,upperdir=$DIR/usr-share,workdir=$DIR/work /usr/share && exec /usr/sbin/sshd -f $DIR/sshd_config"
		i=0
		while ! running && [ $i -lt 50 ]; do sleep 0.1; i=$((i + 1)); done
	fi
	running
	echo "READY ssh test host root@203.0.113.2:22"
	;;
stop)
	if running; then
		pid=$(cat "$DIR/sshd.pid")
		kill "$pid"
		while kill -0 "$pid" 2>/dev/null; do sleep 0.1; done
	fi
	ip link del upbssh0 2>/dev/null
	ip netns del "$NS" 2>/dev/null
	if [ -f "$DIR/generated-client-key" ]; then
		rm -f "$HOME/.ssh/id_ed25519" "$HOME/.ssh/id_ed25519.pub"
		rmdir "$HOME/.ssh" 2>/dev/null
	fi
	rm -rf "$DIR"
	;;
*)
	echo "usage: $0 start|stop" >&2
	exit 2
	;;
esac
