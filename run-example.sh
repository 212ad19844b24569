#!/usr/bin/env bash
# Starts the example application of the materialized product (build it first with ./build.sh) on
# the .java files given as arguments, in a fresh workspace under target/example-workspace.
set -euo pipefail
ROOT="$(cd "$(dirname "$0")" && pwd)"
PRODUCT_DIR=$(ls -d "$ROOT"/product/target/products/com.ibm.zcc.etools.wrd.product/linux/gtk/*/ | head -n1)
rm -rf "$ROOT/target/example-workspace"
exec java -jar "$PRODUCT_DIR"/plugins/org.eclipse.equinox.launcher_*.jar \
     -consoleLog -data "$ROOT/target/example-workspace" "$@"
