#!/usr/bin/env bash
# Starts the Kafka broker (KRaft, one node) on localhost:9092 in the background; log in broker/kafka.log.
set -euo pipefail
cd "$(dirname "$0")"
# a second broker on the same log folder would break the running one
if (exec 3<>/dev/tcp/localhost/9092) 2>/dev/null; then echo "Kafka broker already up on localhost:9092"; exit 0; fi
mvn -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP=$(cat target/classpath.txt)
java -cp "$CP" kafka.tools.StorageTool format -t norrora-kafka-cluster0001 -c server.properties --ignore-formatted
nohup java -cp "$CP" kafka.Kafka server.properties > kafka.log 2>&1 &
for i in $(seq 1 60); do
  if (exec 3<>/dev/tcp/localhost/9092) 2>/dev/null; then echo "Kafka broker up on localhost:9092"; exit 0; fi
  sleep 1
done
echo "Kafka broker did not start; see broker/kafka.log" >&2
exit 1
