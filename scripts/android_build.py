#!/usr/bin/env python3
"""The Android part of the Maven build (run by exec-maven-plugin in generate-sources).

1. Lays out target/sources/main: links to every file of src/main/java and stubs/java but those
   kept out of the build (README).
2. Unpacks the AARs that maven-dependency-plugin copied to target/aars: their classes go into
   target/classes (androidx.test ones, which Robolectric brings, into target/test-classes), their
   res/ is rewritten into the forms that Debian's aapt (v1) reads.
3. Runs aapt over the app's res and every library's res, against the API 34 framework table
   unpacked from android-all: R.java for the app, target/resources.ap_ for Robolectric, and an
   R.java for each library package from that library's R.txt with the app's ids.
4. Writes Robolectric's test_config.properties and builds the stand-in native libraries
   (stubs/native) that the code loads with System.loadLibrary.
"""
import os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else os.path.join(ROOT, 'target'))
PACKAGE = 'eu.dranovo.hackendebug'
MIN_SDK = '24'
# Files from another version of the code that stay out of the build (README).
OUT_OF_BUILD = {
    'eu/dranovo/hackendebug/databinding/DeviceFragmentBinding.java',
    'eu/dranovo/hackendebug/databinding/DialogConnectBinding.java',
    'eu/dranovo/hackendebug/screencap/ExecKey.kt',
    'eu/dranovo/hackendebug/screencap/OnResumeTask.kt',
    'eu/dranovo/hackendebug/screencap/RestoreOrientation.kt',
    'eu/dranovo/hackendebug/screencap/ShowThumb.kt',
    'eu/dranovo/hackendebug/screencap/ToggleRecording.kt',
}


def run(cmd, **kw):
    subprocess.run(cmd, check=True, **kw)


def link_sources():
    out = os.path.join(TARGET, 'sources', 'main')
    shutil.rmtree(out, ignore_errors=True)
    for src in ('src/main/java', 'stubs/java'):
        base = os.path.join(ROOT, src)
        for dirpath, _, names in os.walk(base):
            for name in names:
                rel = os.path.relpath(os.path.join(dirpath, name), base)
                if rel in OUT_OF_BUILD or not name.endswith(('.java', '.kt')):
                    continue
                dest = os.path.join(out, rel)
                os.makedirs(os.path.dirname(dest), exist_ok=True)
                os.symlink(os.path.join(dirpath, name), dest)


def rewrite_values(text, macros):
    text = re.sub(r'<macro name="[^"]*">.*?</macro>\s*', '', text, flags=re.S)
    text = re.sub(r'<id name="([^"]*)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]*)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<attr ([^>]*\bname="android:[^"]*"[^>]*)>',
                  lambda m: '<attr %s>' % re.sub(r'\s*format="[^"]*"', '', m.group(1)), text)
    text = re.sub(r'<dimen name="([^"]*)">([^<]*%)</dimen>', r'<item name="\1" type="dimen">\2</item>', text)
    return text


def rewrite_res(src, dest):
    """Copies a library's res/ and rewrites the aapt2-only forms that aapt v1 rejects."""
    macros = {}
    for dirpath, _, names in os.walk(src):
        for name in names:
            if name.endswith('.xml') and os.path.basename(dirpath).startswith('values'):
                text = open(os.path.join(dirpath, name), encoding='utf-8').read()
                for m in re.finditer(r'<macro name="([^"]*)">(.*?)</macro>', text, re.S):
                    macros[m.group(1)] = m.group(2).strip()
    for dirpath, _, names in os.walk(src):
        folder = os.path.basename(dirpath)
        for name in names:
            path = os.path.join(dirpath, name)
            out = os.path.join(dest, os.path.relpath(path, src))
            os.makedirs(os.path.dirname(out), exist_ok=True)
            if not name.endswith('.xml'):
                shutil.copyfile(path, out)
                continue
            text = open(path, encoding='utf-8').read()
            for key, value in macros.items():
                text = text.replace('@macro/' + key, value)
            if folder.startswith('values'):
                text = rewrite_values(text, macros)
            else:
                text = text.replace('"@id/', '"@+id/')
            open(out, 'w', encoding='utf-8').write(text)


def unpack_jar(jar, into):
    with zipfile.ZipFile(jar) as z:
        for entry in z.namelist():
            if entry.endswith('/') or entry.endswith('module-info.class') or entry == 'META-INF/MANIFEST.MF':
                continue
            out = os.path.join(into, entry)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with z.open(entry) as f, open(out, 'wb') as o:
                shutil.copyfileobj(f, o)


def unpack_aars():
    """Returns [(package, res dir or None, R.txt path or None)] for each library AAR."""
    libs = []
    aars = os.path.join(TARGET, 'aars')
    for name in sorted(os.listdir(aars)):
        if not name.endswith('.aar'):
            continue
        dest = os.path.join(TARGET, 'aar', name[:-4])
        stamp = os.path.join(dest, '.done')
        test_only = name.startswith('androidx.test')
        if not os.path.exists(stamp):
            shutil.rmtree(dest, ignore_errors=True)
            with zipfile.ZipFile(os.path.join(aars, name)) as z:
                z.extractall(dest)
            if os.path.isdir(os.path.join(dest, 'res')):
                rewrite_res(os.path.join(dest, 'res'), os.path.join(dest, 'res-aapt'))
            open(stamp, 'w').close()
        classes = os.path.join(TARGET, 'test-classes' if test_only else 'classes')
        jars = [os.path.join(dest, 'classes.jar')]
        libdir = os.path.join(dest, 'libs')
        if os.path.isdir(libdir):
            jars += [os.path.join(libdir, j) for j in os.listdir(libdir) if j.endswith('.jar')]
        for jar in jars:
            if os.path.exists(jar):
                unpack_jar(jar, classes)
        manifest = open(os.path.join(dest, 'AndroidManifest.xml'), encoding='utf-8').read()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        res = os.path.join(dest, 'res-aapt')
        rtxt = os.path.join(dest, 'R.txt')
        libs.append((package, res if os.path.isdir(res) and not test_only else None,
                     rtxt if os.path.exists(rtxt) else None))
    return libs


def framework_dir():
    out = os.path.join(TARGET, 'framework', 'res')
    if not os.path.exists(os.path.join(out, 'resources.arsc')):
        os.makedirs(out, exist_ok=True)
        with zipfile.ZipFile(os.path.join(TARGET, 'framework', 'framework.jar')) as z:
            for entry in ('resources.arsc', 'AndroidManifest.xml'):
                with z.open(entry) as f, open(os.path.join(out, entry), 'wb') as o:
                    shutil.copyfileobj(f, o)
    return out


def parse_rtxt(path):
    """R.txt lines: '<java type> <res type> <name> <value>'."""
    symbols = {}
    for line in open(path, encoding='utf-8'):
        parts = line.split(' ', 3)
        if len(parts) == 4:
            symbols[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return symbols


def write_library_r(package, rtxt, app_symbols, rdir):
    wanted = parse_rtxt(rtxt)
    by_type = {}
    for (rtype, name) in wanted:
        if (rtype, name) in app_symbols:
            by_type.setdefault(rtype, []).append(name)
    lines = ['package %s;' % package, '', 'public final class R {']
    for rtype in sorted(by_type):
        lines.append('  public static final class %s {' % rtype)
        for name in sorted(by_type[rtype]):
            jtype, value = app_symbols[(rtype, name)]
            lines.append('    public static final %s %s = %s;' % (jtype, name, value.replace('{', 'new int[]{') if jtype == 'int[]' else value))
        lines.append('  }')
    lines.append('}')
    out = os.path.join(rdir, *package.split('.'), 'R.java')
    os.makedirs(os.path.dirname(out), exist_ok=True)
    open(out, 'w', encoding='utf-8').write('\n'.join(lines) + '\n')


def resources(libs):
    manifest = os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml')
    target_sdk = re.search(r'targetSdkVersion="(\d+)"', open(manifest, encoding='utf-8').read())
    rdir = os.path.join(TARGET, 'generated-sources', 'r')
    shutil.rmtree(rdir, ignore_errors=True)
    os.makedirs(rdir)
    symbols_dir = os.path.join(TARGET, 'r-symbols')
    os.makedirs(symbols_dir, exist_ok=True)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '-M', manifest, '-I', framework_dir(), '-S', os.path.join(ROOT, 'src', 'main', 'res')]
    for _, res, _ in libs:
        if res:
            cmd += ['-S', res]
    assets = os.path.join(ROOT, 'src', 'main', 'assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    cmd += ['--output-text-symbols', symbols_dir, '--min-sdk-version', MIN_SDK,
            '--target-sdk-version', target_sdk.group(1) if target_sdk else '34',
            '-J', rdir, '-F', os.path.join(TARGET, 'resources.ap_')]
    run(cmd)
    app_symbols = parse_rtxt(os.path.join(symbols_dir, 'R.txt'))
    done = {PACKAGE}
    for package, _, rtxt in libs:
        if rtxt and package not in done:
            done.add(package)
            write_library_r(package, rtxt, app_symbols, rdir)


def robolectric_config():
    out = os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(out, exist_ok=True)
    with open(os.path.join(out, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\n' % os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml'))
        f.write('android_resource_apk=%s\n' % os.path.join(TARGET, 'resources.ap_'))
        f.write('android_custom_package=%s\n' % PACKAGE)


def native_libraries():
    """Builds a stand-in for each library the sources load (stubs/native, README)."""
    names = []
    for dirpath, _, files in os.walk(os.path.join(ROOT, 'src', 'main', 'java')):
        for name in files:
            text = open(os.path.join(dirpath, name), encoding='utf-8').read()
            for lib in re.findall(r'System\.loadLibrary\("([^"]+)"\)', text):
                if lib not in names:
                    names.append(lib)
    out = os.path.join(TARGET, 'native')
    os.makedirs(out, exist_ok=True)
    java_home = os.environ.get('JAVA_HOME') or os.path.dirname(os.path.dirname(os.path.realpath(shutil.which('javac'))))
    include = os.path.join(java_home, 'include')
    stubs = os.path.join(ROOT, 'stubs', 'native')
    for lib in names:
        # the two bundled libraries hold nothing the app calls; the app's own holds Native.init
        source = 'runtime.c' if lib in ('c++_shared', 'adb-sixo') else 'native.c'
        run(['gcc', '-shared', '-fPIC', '-O2', '-I', include, '-I', os.path.join(include, 'linux'),
             '-o', os.path.join(out, 'lib%s.so' % lib), os.path.join(stubs, source)])


def main():
    os.makedirs(os.path.join(TARGET, 'classes'), exist_ok=True)
    link_sources()
    libs = unpack_aars()
    resources(libs)
    robolectric_config()
    native_libraries()


if __name__ == '__main__':
    main()
