# Sourced by agent.sh and standin.sh: sets ROOT (the repository), BUILD_DIR (the Maven build folder:
# $AGENT_BUILD_DIR, default ROOT/target) and CP (the compiled classes and the Maven dependencies). Compiles
# first when the classes are missing; the dependency list is kept in BUILD_DIR/agent.classpath.
ROOT=$(cd "$(dirname "$0")/../.." && pwd)
BUILD_DIR=${AGENT_BUILD_DIR:-$ROOT/target}
if [ ! -f "$BUILD_DIR/classes/com/zoho/agent/system/starter/ServerStarter.class" ]; then
    mvn -q -f "$ROOT/pom.xml" compile -Dbuild.dir="$BUILD_DIR" || exit 1
fi
if [ ! -s "$BUILD_DIR/agent.classpath" ] || [ "$ROOT/pom.xml" -nt "$BUILD_DIR/agent.classpath" ]; then
    mvn -q -f "$ROOT/pom.xml" org.apache.maven.plugins:maven-dependency-plugin:3.8.1:build-classpath -Dbuild.dir="$BUILD_DIR" \
        -Dmdep.outputFile="$BUILD_DIR/agent.classpath" -Dmdep.includeScope=runtime || exit 1
fi
CP="$BUILD_DIR/classes:$(cat "$BUILD_DIR/agent.classpath")"
