#!/usr/bin/env bash
# Puts the sample data in place under stubs/data: the PDB files of pdb_dir (from Debian's
# theseus-examples and the committed .pdb.gz files) and the loop database looppdb.new. Needs the
# Debian package theseus-examples.
set -e
cd "$(dirname "$0")"
ex=/usr/share/doc/theseus/examples
# theseus' one-chain files, e.g. ldh/1a5z_A.pdb.gz, under the chain's name: pdb/1A5ZA.pdb
for f in "$ex"/ldh/*.pdb.gz "$ex"/trypsins/*.pdb.gz; do
    b=$(basename "$f" .pdb.gz)
    gunzip -c "$f" > "pdb/$(echo "${b%_*}${b#*_}" | tr a-z A-Z).pdb"
done
for f in pdb/*.pdb.gz looppdb.new.gz; do
    gunzip -c "$f" > "${f%.gz}"
done
