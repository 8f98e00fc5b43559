#!/bin/sh
# Writes the bundled item database resources from the plain sources beside this script:
# src/main/resources/itemdb.yml.gz and itemdb-migrations.yml.gz (gzip -n keeps them byte-stable).
cd "$(dirname "$0")" || exit 1
for name in itemdb itemdb-migrations; do
    gzip -9 -n -c "$name.yml" > "../resources/$name.yml.gz"
done
