#!/usr/bin/env python3
"""Recomputes the pom's list of mod files left out of the build.

Compiles stubs/ and every mod file with javac, drops the files that fail, and repeats until the
rest compiles; then writes that list between the LEFT-OUT markers of pom.xml. A file already
compiling is never put back on the list by hand: the list only shrinks as gaps are filled.
Needs the classpath: mvn -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt
"""
import os, re, subprocess, sys, tempfile

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
os.chdir(root)
cp = open("target/cp.txt").read().strip()
stubs = [os.path.join(d, f) for d, _, fs in os.walk("stubs") for f in fs if f.endswith(".java")]
mod = sorted(os.path.join(d, f) for d, _, fs in os.walk("src/main/java") for f in fs if f.endswith(".java"))
left = set()
while True:
    with tempfile.TemporaryDirectory() as out:
        args = os.path.join(out, "files")
        open(args, "w").write("\n".join(stubs + [f for f in mod if f not in left]))
        r = subprocess.run(["javac", "-J-Xmx6g", "-d", out, "-cp", cp, "-proc:none", "-nowarn", "-encoding", "UTF-8",
                            "-Xmaxerrs", "100000", "-XDshould-stop.ifError=FLOW", "@" + args],
                           capture_output=True, text=True)
    bad = {m for m in re.findall(r"^(\S+\.java):\d+: error:", r.stdout + r.stderr, re.M)}
    if r.returncode == 0:
        break
    stub_bad = sorted(f for f in bad if f.startswith("stubs/"))
    if stub_bad or not bad:
        sys.exit("stubs do not compile:\n" + "\n".join(stub_bad) + (r.stdout + r.stderr)[-3000:])
    left |= bad
    print(f"{len(bad)} more left out, {len(left)} in all", file=sys.stderr)
lines = "".join(f"                        <exclude>{f[len('src/main/java/'):]}</exclude>\n" for f in sorted(left))
pom = open("pom.xml").read()
pom = re.sub(r"(<!--LEFT-OUT-BEGIN-->\n).*?(<!--LEFT-OUT-END-->)", lambda m: m.group(1) + lines + m.group(2), pom, flags=re.S)
open("pom.xml", "w").write(pom)
print(f"{len(left)} of {len(mod)} mod files left out")
