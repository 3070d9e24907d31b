#!/bin/sh
# Starts the stand-in of the agent's servers (stubs/src/main/java/agentserver) on this machine.
#   agent/bin/standin.sh [data folder, default target/agentserver] [port, default 443] [host, default localhost]
# Port 443 needs root. The data folder gets the agent's trust store, the installer files and all the stand-in keeps.
. "$(dirname "$0")/classpath.sh"
DATA=${1:-$ROOT/target/agentserver}
[ $# -gt 0 ] && shift
exec java -cp "$CP" agentserver.AgentServerStandIn "$DATA" "$@"
