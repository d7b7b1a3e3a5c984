#!/bin/sh
# Stand-in for dfu-util with one STM32F2 in DFU mode attached: not part of the product. The native
# stand-in usbdfu runs it in dfu-util's place when USBDFU_DFU_UTIL="stubs/stm32-dfu-util.sh FOLDER".
# It serves the dfu-util calls usbdfu makes: -l lists the chip; on alternate setting 0 (its internal
# flash) -s ADDR -D FILE writes FILE (dfu-util erases before it writes, so the bytes are replaced),
# -s ADDR:LEN -U FILE reads into a new FILE, both in 2 KiB transfers with dfu-util's progress bars,
# and -s ADDR:leave starts the code at ADDR, written to FOLDER/go as "GO 0x08000000". As
# stubs.Stm32RomBootloader, it keeps 1 MiB of flash at 0x08000000, erased (0xFF) at first, here in
# FOLDER/flash.bin between calls. Failures exit with dfu-util's codes (sysexits.h). Needs coreutils.
# Usage: stm32-dfu-util.sh FOLDER DFU-UTIL-OPTIONS
dir=$1
shift
flash=$dir/flash.bin
base=$((0x08000000))
size=1048576
mkdir -p "$dir" || exit 73
[ -f "$flash" ] || tr '\000' '\377' </dev/zero | head -c $size >"$flash"

# bar NAME DONE TOTAL: one dfu-util progress bar, e.g. "Download	[=====    ]  45%    14336 bytes"
bar() {
	p=$(($2 * 100 / $3))
	printf '\r%s\t[%-25s] %3d%% %12d bytes' "$1" "$(head -c $((p / 4)) /dev/zero | tr '\000' =)" $p $2
}

# transfer NAME FROM FROM-OFFSET TO TO-OFFSET LENGTH
transfer() {
	i=0
	while [ $i -lt $6 ]; do
		n=$(($6 - i < 2048 ? $6 - i : 2048))
		dd if="$2" of="$4" bs=$n count=1 skip=$(($3 + i)) seek=$(($5 + i)) iflag=skip_bytes oflag=seek_bytes conv=notrunc status=none || exit 74
		i=$((i + n))
		bar "$1" $i $6
	done
	printf '\n%s done.\n' "$1"
}

alt= s= down= up=
while getopts la:s:D:U: o; do
	case $o in
	l) echo "Found DFU: [0483:df11] ver=2200, devnum=1, cfg=1, intf=0, path=\"1-1\", alt=0, name=\"@Internal Flash  /0x08000000/04*016Kg,01*064Kg,07*128Kg\", serial=\"STM32FxSTUB\""
	   exit 0;;
	a) alt=$OPTARG;;
	s) s=$OPTARG;;
	D) down=$OPTARG;;
	U) up=$OPTARG;;
	*) exit 64;;
	esac
done
[ "$alt" = 0 ] || { echo "dfu-util: No DFU capable USB device available"; exit 74; }
offset=$((${s%%:*} - base))
case $s in
*:leave) printf 'GO 0x%08X\n' $((${s%%:*})) >"$dir/go"; exit 0;;
*:*) length=$((${s#*:}));;
*) length=$(stat -c %s "$down" 2>/dev/null) || { echo "dfu-util: Cannot open file $down"; exit 66; };;
esac
if [ $offset -lt 0 ] || [ $((offset + length)) -gt $size ]; then
	echo "dfu-util: Address ${s%%:*} is outside the flash"
	exit 74
fi
if [ -n "$down" ]; then
	transfer Download "$down" 0 "$flash" $offset $length
elif [ -n "$up" ]; then
	[ ! -e "$up" ] || { echo "dfu-util: $up already exists"; exit 73; }
	transfer Upload "$flash" $offset "$up" 0 $length
else
	exit 64
fi
