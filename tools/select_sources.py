#!/usr/bin/env python3
"""Copies the sources that the build compiles into target/app-src (generate-sources).

Usage: select_sources.py SRC_DIR LIST OUT_DIR ALL
LIST holds one path a line, relative to SRC_DIR, shell-style patterns allowed
(`com/zalrebex/project/core/**`); '#' starts a comment. ALL=true takes every file
under SRC_DIR instead: a scratch build that shows every compile error at once.
"""
import fnmatch, os, shutil, sys

src, listing, out, take_all = sys.argv[1:5]
patterns = []
for line in open(listing, encoding="utf-8"):
    line = line.split("#", 1)[0].strip()
    if line:
        patterns.append(line)
if os.path.exists(out):
    shutil.rmtree(out)
count = 0
for root, _, files in os.walk(src):
    for name in files:
        rel = os.path.relpath(os.path.join(root, name), src).replace(os.sep, "/")
        if take_all == "true" or any(fnmatch.fnmatchcase(rel, p) for p in patterns):
            dest = os.path.join(out, rel)
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            shutil.copy2(os.path.join(root, name), dest)
            count += 1
print("select_sources: %d files into %s" % (count, out))
