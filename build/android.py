#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
target/aars, puts their classes into target/classes, links src/main/res with their res through Debian's aapt
into R (target/generated-sources/r) and target/resources.ap_, and writes the test_config.properties through
which Robolectric finds those resources and the manifest."""
import os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
PACKAGE = 'com.meltevel.gallerylocklite'

base = os.path.abspath(sys.argv[1])
target = os.path.abspath(sys.argv[2]) if len(sys.argv) > 2 else os.path.join(base, 'target')
aars, unpacked = os.path.join(target, 'aars'), os.path.join(target, 'aar')
classes, gen = os.path.join(target, 'classes'), os.path.join(target, 'generated-sources', 'r')
shutil.rmtree(unpacked, ignore_errors=True)
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(classes, exist_ok=True)
os.makedirs(gen, exist_ok=True)

res_dirs, packages = [], []
for name in sorted(os.listdir(aars)):
    if not name.endswith('.aar'):
        continue
    out = os.path.join(unpacked, name[:-4])
    with zipfile.ZipFile(os.path.join(aars, name)) as z:
        z.extractall(out)
    jar = os.path.join(out, 'classes.jar')
    if os.path.exists(jar):
        with zipfile.ZipFile(jar) as z:
            z.extractall(classes)
    res = os.path.join(out, 'res')
    if os.path.isdir(res):
        values = os.path.join(res, 'values', 'values.xml')
        if os.path.exists(values):  # aapt 1 refuses <id name="x"/>
            with open(values, encoding='utf-8') as f:
                text = f.read()
            with open(values, 'w', encoding='utf-8') as f:
                f.write(re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text))
        res_dirs.append(res)
    rtxt = os.path.join(out, 'R.txt')
    if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
        with open(os.path.join(out, 'AndroidManifest.xml'), encoding='utf-8') as f:
            packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))

cmd = ['aapt', 'package', '-f', '-m', '-J', gen, '-M', os.path.join(base, 'src/main/AndroidManifest.xml'),
       '-S', os.path.join(base, 'src/main/res')]
for res in res_dirs:
    cmd += ['-S', res]
cmd += ['-I', FRAMEWORK, '--auto-add-overlay', '-F', os.path.join(target, 'resources.ap_')]
if packages:
    cmd += ['--extra-packages', ':'.join(packages)]
subprocess.run(cmd, check=True)

config = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, 'test_config.properties'), 'w') as f:
    f.write('android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n'
            % (os.path.join(target, 'resources.ap_'), os.path.join(base, 'src/main/AndroidManifest.xml'), PACKAGE))
