#!/usr/bin/env bash
# Launcher of a real Solr 4.7.2 (not a stand-in) for ZookeeperAPI.main, which reads the "/zookeeper" servlet of the
# Solr versions before 4.8. It gets Solr's war and Jetty's runner through Maven into target/lib, copies the solr home
# into a new folder and runs SolrCloud there: collection1 at http://127.0.0.1:8983/solr with its embedded ZooKeeper on
# localhost:9983 (Jetty's port + 1000). Runs until stopped.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
work="$(mktemp -d "${TMPDIR:-/tmp}/solr-4.7.2.XXXXXX")"
lib="$here/target/lib"
cp -r "$here/home" "$work/home"
jars=(org.eclipse.jetty:jetty-runner:9.4.53.v20231009 org.slf4j:slf4j-api:1.7.30 org.slf4j:slf4j-log4j12:1.7.30
  org.slf4j:jcl-over-slf4j:1.7.30 log4j:log4j:1.2.17)
classpath=""
for artifact in org.apache.solr:solr:4.7.2:war "${jars[@]}"; do
  mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.6.1:copy -Dartifact="$artifact" -DoutputDirectory="$lib"
done
for artifact in "${jars[@]}"; do
  IFS=: read -r _ name version <<< "$artifact"
  classpath="$classpath${classpath:+:}$lib/$name-$version.jar"
done
cd "$work"
exec java -cp "$classpath" -Dlog4j.configuration="file:$work/home/log4j.properties" -Djetty.port=8983 \
  -Dsolr.solr.home=home -DzkRun -Dbootstrap_confdir=home/collection1/conf -Dcollection.configName=collection1 \
  -DnumShards=1 org.eclipse.jetty.runner.Runner --port 8983 --path /solr "$lib/solr-4.7.2.war"
