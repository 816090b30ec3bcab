// Run by gmavenplus at `initialize`. Maven can't use the androidx POMs as they are, so the pom's
// android.* libraries are resolved from their Gradle module metadata (java-runtime variant,
// androidJvm first, following available-at; the highest requested version wins, BOMs and
// constraints lift versions), else from the POM. AAR classes join the classpath, Debian's aapt
// makes R for the app and every library, and Robolectric's test_config.properties is written.
import groovy.json.JsonSlurper
import groovy.xml.XmlSlurper
import org.apache.maven.artifact.DefaultArtifact as MavenArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.apache.maven.artifact.versioning.ComparableVersion
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.resolution.ArtifactRequest

def system = session.container.lookup(RepositorySystem)
def fetch = { String coords ->
    try {
        system.resolveArtifact(session.repositorySession, new ArtifactRequest(
            new DefaultArtifact(coords), project.remoteProjectRepositories, null)).artifact.file
    } catch (ignored) { null }
}
def higher = { String a, String b -> a == null || new ComparableVersion(b) > new ComparableVersion(a) }
def maven = project.artifacts.findAll { it.type != 'aar' }.collect { "$it.groupId:$it.artifactId" as String }

// groupId:artifactId -> [version, file] for the closure of the roots
def resolve = { List<String> roots ->
    def wanted = [:], lifted = [:], done = [:], files = [:]
    def want = { Map into, String g, String a, String v ->
        v = v?.replaceAll(/[\[\]()]/, '')?.split(',')?.find { it }
        def ga = "$g:$a" as String
        if (v && !v.contains('$') && g != 'org.jetbrains.kotlin' && !(ga in maven) && higher(into[ga], v)) into[ga] = v
    }
    roots.each { def (g, a, v) = it.split(':'); want(wanted, g, a, v) }
    def version = { ga -> lifted[ga] && higher(wanted[ga], lifted[ga]) ? lifted[ga] : wanted[ga] }
    def todo
    while ((todo = wanted.keySet().findAll { done[it] != version(it) })) todo.each { ga ->
        def v = done[ga] = version(ga)
        def module = fetch("$ga:module:$v")
        if (module) {
            def variant = new JsonSlurper().parse(module).variants.findAll {
                it.attributes?.'org.gradle.usage' == 'java-runtime' &&
                    it.attributes?.'org.gradle.category' in [null, 'library', 'platform']
            }.sort {
                it.attributes.'org.jetbrains.kotlin.platform.type' == 'androidJvm' ||
                    it.attributes.'org.gradle.jvm.environment' == 'android' ? 0 : 1
            }.find()
            def at = variant?.'available-at'
            if (at) want(wanted, at.group, at.module, at.version)
            variant?.dependencies.each { want(wanted, it.group, it.module, it.version?.requires ?: it.version?.strictly) }
            variant?.dependencyConstraints.each { want(lifted, it.group, it.module, it.version?.requires ?: it.version?.strictly) }
            def file = variant?.files?.find()?.url
            if (file && !at) files[ga] = [v, fetch("$ga:${file.tokenize('.').last()}:$v")]
        } else {
            def pom = new XmlSlurper().parse(fetch("$ga:pom:$v"))
            pom.dependencyManagement.dependencies.dependency.each { want(lifted, it.groupId.text(), it.artifactId.text(), it.version.text()) }
            pom.dependencies.dependency.findAll { it.scope.text() in ['', 'compile', 'runtime'] && it.optional.text() != 'true' }
                .each { want(wanted, it.groupId.text(), it.artifactId.text(), it.version.text()) }
            def packaging = pom.packaging.text() ?: 'jar'
            if (packaging != 'pom') files[ga] = [v, fetch("$ga:${packaging == 'aar' ? 'aar' : 'jar'}:$v")]
        }
    }
    files.findAll { it.value[1] }
}

def target = new File(project.build.directory)
def libraries = { project.properties[it].tokenize() }
def mainLibraries = resolve(libraries('android.libraries'))
def resDirs = [], packages = [] as Set
def handler = new DefaultArtifactHandler('jar'); handler.addedToClasspath = true
def artifacts = resolve(libraries('android.libraries') + libraries('android.testLibraries')).collect { ga, found ->
    def (g, a) = ga.split(':')
    def (v, File file) = found
    if (file.name.endsWith('.aar')) {
        def dir = new File(target, "aar/$g.$a-$v")
        if (!dir.exists()) new java.util.zip.ZipFile(file).withCloseable { zip ->
            zip.entries().findAll { !it.directory }.each { entry ->
                def out = new File(dir, entry.name); out.parentFile.mkdirs()
                out.bytes = zip.getInputStream(entry).bytes
                // Android 10's aapt reads neither <id name=...> nor the android:lStar attribute.
                if (entry.name ==~ /res\/values[^\/]*\/.*\.xml/) out.text = out.text
                    .replace('<id name=', '<item type="id" name=').readLines().findAll { !it.contains('android:lStar') }.join('\n')
            }
        }
        if (new File(dir, 'res').list()) resDirs << new File(dir, 'res').path
        packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
        file = new File(dir, 'classes.jar')
    }
    def artifact = new MavenArtifact(g, a, v, mainLibraries.containsKey(ga) ? 'compile' : 'test', 'jar', null, handler)
    artifact.file = file
    artifact
}
project.setResolvedArtifacts(project.artifacts + artifacts)

def manifest = new File(project.basedir, 'src/main/AndroidManifest.xml')
def appPackage = (manifest.text =~ /package="([^"]+)"/)[0][1]
def generated = new File(target, 'generated-sources/r'), resources = new File(target, 'resources.ap_')
def command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest, '-S', 'src/main/res'] +
    resDirs.collectMany { ['-S', it] } + ['-I', '/usr/share/android-framework-res/framework-res.apk',
    '-J', generated, '-F', resources, '--extra-packages', (packages - appPackage).join(':')]
generated.mkdirs()
def process = command*.toString().execute(null, project.basedir)
process.waitForProcessOutput(System.out, System.err)
if (process.exitValue()) throw new IllegalStateException('aapt failed')
project.addCompileSourceRoot(generated.path)

def config = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=$manifest\nandroid_resource_apk=$resources\nandroid_custom_package=$appPackage\n"
