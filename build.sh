#!/usr/bin/env bash
# Builds the stubs, the plug-in and the example with Tycho, runs the plug-in's tests inside Equinox
# and materializes the example product. Extra arguments go to Maven (e.g. -DskipTests).
# Needs Java 17 and the system Maven (3.8 is enough to fetch Maven 3.9); installs the Debian
# packages of releng/apt-packages.txt when missing. Optional env: M2_LOCAL, TOOLS_DIR.
set -euo pipefail
cd "$(dirname "$0")"

MAVEN_VERSION=3.9.16
TOOLS_DIR=${TOOLS_DIR:-$PWD/.tools}
REPO_ARG=()
[ -n "${M2_LOCAL:-}" ] && REPO_ARG=(-Dmaven.repo.local="$M2_LOCAL")

# Debian's Eclipse 4.26 bundles (they land in /usr/lib/eclipse/plugins)
missing=""
for p in $(cat releng/apt-packages.txt); do
  dpkg-query -W -f='${Status}' "$p" 2>/dev/null | grep -q 'ok installed' || missing="$missing $p"
done
if [ -n "${missing// /}" ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq --no-install-recommends $missing
fi

# Maven 3.9 (Tycho 4 refuses Maven 3.8), fetched as a Maven Central artifact from outside the project
MVN="$TOOLS_DIR/apache-maven-$MAVEN_VERSION/bin/mvn"
if [ ! -x "$MVN" ]; then
  mkdir -p "$TOOLS_DIR"
  (cd "$TOOLS_DIR" && mvn -B -q "${REPO_ARG[@]}" org.apache.maven.plugins:maven-dependency-plugin:3.6.1:copy \
      -Dartifact=org.apache.maven:apache-maven:$MAVEN_VERSION:tar.gz:bin -DoutputDirectory=.)
  tar -xzf "$TOOLS_DIR/apache-maven-$MAVEN_VERSION-bin.tar.gz" -C "$TOOLS_DIR"
fi

"$MVN" -B "${REPO_ARG[@]}" -f releng/pom.xml clean verify "$@"
