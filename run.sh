#!/usr/bin/env bash
# Starts the programs from a built checkout (mvn install -DskipTests first):
#   ./run.sh sql FILE.sql [key=value ...]   FlinkSqlEntryPoint on a SQL file, with optional user conf
#   ./run.sh notebook URL                   NotebookEntryPoint on a notebook configuration URL
#   ./run.sh stub [StandInServer args ...]  the stand-in server of stubs/
set -e
cd "$(dirname "$0")"
[ -s target/classpath.txt ] || mvn -q -B -pl filesystem dependency:build-classpath -Dmdep.outputFile="$PWD/target/classpath.txt"
CP=filesystem/target/classes:sql/target/classes:stubs/target/classes:$(cat target/classpath.txt)
OPENS=$(sed -n 's:.*<add.opens>\(.*\)</add.opens>.*:\1:p' pom.xml)
command=$1
shift
case "$command" in
  sql)
    context=$(java -cp "$CP" com.netease.sloth.flink.sql.context.SlothContextSerde "$@" 2>/dev/null)
    exec java $OPENS -cp "$CP" com.netease.sloth.flink.sql.FlinkSqlEntryPoint "$context" ;;
  notebook)
    exec java $OPENS -cp "$CP" com.netease.sloth.flink.sql.NotebookEntryPoint --config.url "$@" ;;
  stub)
    exec java -cp "$CP" com.netease.sloth.stubs.StandInServer "$@" ;;
  *)
    sed -n '2,5p' "$0"; exit 2 ;;
esac
