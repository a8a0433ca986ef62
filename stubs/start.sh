#!/usr/bin/env bash
# Stand-ins for the Kerberized Hive cluster: starts the real KDC (Hadoop's MiniKdc, realm EXAMPLE.COM,
# UDP port 88) and the real HiveServer2 (localhost:10000) in the background, writing the keytab that
# etc/hivedownload.properties names for the packaged jar. `stubs/start.sh stop` stops both.
set -e
stubs=$(cd "$(dirname "$0")" && pwd)
work=$stubs/../target/stubs
if [ "$1" = stop ]; then
	kill $(cat "$work"/*.pid) 2>/dev/null || true
	exit 0
fi
keytab=$stubs/../target/etc/hivedownload.keytab
mkdir -p "$work" "$(dirname "$keytab")"
rm -f "$keytab"
mvn -q -B -f "$stubs/pom.xml" dependency:build-classpath -Dmdep.outputFile="$work/cp.txt"
cp=$stubs:$(cat "$work/cp.txt")
cd "$work"
printf 'kdc.port=88\ntransport=UDP\n' > kdc.properties
java -cp "$cp" org.apache.hadoop.minikdc.MiniKdc . kdc.properties "$keytab" hive/localhost alice > kdc.log 2>&1 &
echo $! > kdc.pid
until [ -s "$keytab" ]; do
	kill -0 $! || { cat kdc.log >&2; exit 1; }
	sleep 1
done
opens=
for p in lang net nio util util.concurrent.atomic; do opens="$opens --add-opens=java.base/java.$p=ALL-UNNAMED"; done
java $opens -Djava.security.krb5.kdc=localhost -Djava.security.krb5.realm=EXAMPLE.COM -cp "$cp" \
	org.apache.hive.service.server.HiveServer2 \
	--hiveconf hive.server2.authentication=KERBEROS \
	--hiveconf hive.server2.authentication.kerberos.principal=hive/localhost@EXAMPLE.COM \
	--hiveconf hive.server2.authentication.kerberos.keytab="$keytab" \
	--hiveconf hive.server2.enable.doAs=false \
	--hiveconf datanucleus.schema.autoCreateAll=true \
	--hiveconf hive.metastore.schema.verification=false \
	--hiveconf hive.server2.thrift.bind.host=localhost > hs2.log 2>&1 &
echo $! > hs2.pid
for i in $(seq 180); do
	(echo > /dev/tcp/localhost/10000) 2>/dev/null && exit 0
	sleep 1
done
echo "HiveServer2 did not start; see $work/hs2.log" >&2
exit 1
