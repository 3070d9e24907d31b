#!/bin/sh
# Starts the data agent: com.zoho.agent.system.starter.ServerStarter with -Dagent.home, and starts it again
# while it exits with 99 (restart) or 25 (restart after an update); any other exit code ends the loop.
#   agent/bin/agent.sh [-s <stand-in data folder>] [agent home]
# agent home: default target/agent-home, made from the template agent/ (conf/, an empty bin/) when missing.
# -s: the server stand-in's data folder. Its agent-truststore.p12 is the agent's trust store and its hosts file
#     (plus this machine's own names) the agent's name lookup (-Djdk.net.hosts.file); while the home is not yet
#     installed (AGENTUID=AGENT), its install.txt and agent.key are copied into the home's conf/.
# AGENT_BUILD_DIR: the Maven build folder (default target); AGENT_JAVA_OPTS: more JVM options.
. "$(dirname "$0")/classpath.sh"
SERVER=
if [ "$1" = "-s" ]; then
    SERVER=$(cd "$2" && pwd) || exit 1
    shift 2
fi
AGENT_HOME=${1:-$ROOT/target/agent-home}
if [ ! -d "$AGENT_HOME/conf" ]; then
    mkdir -p "$AGENT_HOME/bin" && cp -R "$ROOT/agent/conf" "$AGENT_HOME/" || exit 1
fi
AGENT_HOME=$(cd "$AGENT_HOME" && pwd)
mkdir -p "$AGENT_HOME/bin"
# the ODBC / OLE DB helper programs (stand-ins of the maker's, stubs/binaryFiles) in the home's lib/binaryFiles
[ -d "$AGENT_HOME/lib/binaryFiles" ] || { mkdir -p "$AGENT_HOME/lib" && cp -R "$ROOT/stubs/binaryFiles" "$AGENT_HOME/lib/"; }

OPTS=
if [ -n "$SERVER" ]; then
    if grep -q '^AGENTUID=AGENT$' "$AGENT_HOME/conf/serveragent.config"; then
        cp "$SERVER/install.txt" "$SERVER/agent.key" "$AGENT_HOME/conf/" || exit 1
    fi
    { cat "$SERVER/hosts"; getent hosts localhost "$(hostname)"; } > "$AGENT_HOME/conf/hosts"
    OPTS="-Djavax.net.ssl.trustStore=$SERVER/agent-truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit"
    OPTS="$OPTS -Djdk.net.hosts.file=$AGENT_HOME/conf/hosts"
fi

cd "$AGENT_HOME" && mkdir -p logs || exit 1
while :; do
    # the launcher's helper steps: HEAPMEMORY.txt (from conf/heapMemory.conf) and classpath.txt (from conf/drivers.json)
    java -cp "$CP" -Dagent.home="$AGENT_HOME" com.zoho.agent.system.starter.AgentStartAction getHeapMemory
    java -cp "$CP" -Dagent.home="$AGENT_HOME" com.zoho.agent.system.starter.AgentStartAction getClassList
    java -Xmx"$(cat HEAPMEMORY.txt)"m $OPTS $AGENT_JAVA_OPTS -Dagent.home="$AGENT_HOME" \
        -Djava.util.logging.config.file="$AGENT_HOME/conf/logging.properties" -DCOSMOS.DISABLE_IMDS_ACCESS=true \
        -cp "$CP:$(cat classpath.txt)" com.zoho.agent.system.starter.ServerStarter
    CODE=$?
    echo "[agent.sh] agent exited with $CODE"
    [ "$CODE" -eq 99 ] || [ "$CODE" -eq 25 ] || exit "$CODE"
done
