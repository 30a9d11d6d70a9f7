// Puts the AARs' classes on the class path (highest version of each module wins, as in Gradle) and runs aapt for R.
import org.apache.maven.RepositoryUtils
import org.apache.maven.artifact.handler.manager.ArtifactHandlerManager
import org.apache.maven.artifact.versioning.ComparableVersion
import org.eclipse.aether.DefaultRepositorySystemSession
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.collection.CollectRequest
import org.eclipse.aether.graph.Dependency
import org.eclipse.aether.resolution.ArtifactRequest
import java.util.zip.ZipFile

def sys = session.container.lookup(RepositorySystem)
def rs = new DefaultRepositorySystemSession(session.repositorySession)
rs.dependencyGraphTransformer = null
def req = new CollectRequest(null, project.remoteProjectRepositories)
project.dependencies.each { req.addDependency(RepositoryUtils.toDependency(it, rs.artifactTypeRegistry)) }
// dependencyManagement and the property 'align' (groupId:version) take part in highest-wins.
def managed = [:], align = [:]
project.dependencyManagement?.dependencies?.each { managed[it.groupId + ':' + it.artifactId] = it.version }
project.properties['align']?.split(/[\s,]+/)?.findAll()?.each { def (g, v) = it.split(':'); align[g] = v }
['aars': 'compile', 'testAars': 'test'].each { p, scope ->
  project.properties[p]?.split(/[\s,]+/)?.findAll()?.each { req.addDependency(new Dependency(new DefaultArtifact(it), scope)) }
}
def best = [:], scopes = [:], isAar = [] as Set, seen = Collections.newSetFromMap(new IdentityHashMap())
def walk
walk = { node, scope ->
  if (!seen.add(node)) return
  node.children.each { c ->
    def a = c.artifact, key = a.groupId + ":" + a.artifactId, s = node.dependency ? scope : c.dependency.scope
    [a.version, managed[key], align[a.groupId], best[key]].findAll().each { v -> if (!best[key] || new ComparableVersion(v) > new ComparableVersion(best[key])) best[key] = v }
    if (scopes[key] != 'compile') scopes[key] = s == 'test' ? 'test' : 'compile'
    if (a.extension == 'aar') isAar << key
    walk(c, s)
  }
}
walk(sys.collectDependencies(rs, req).root, null)
best.each { k, v -> def (g, n) = k.split(':'); ['jar', 'aar'].each { req.addManagedDependency(new Dependency(new DefaultArtifact(g, n, it, v), null)) } }
seen.clear(); walk(sys.collectDependencies(rs, req).root, null)

def FW = '/usr/share/android-framework-res/framework-res.apk' // API 29
def fwAttrs = ['aapt', 'dump', 'resources', FW].execute().text.findAll(/android:attr\/(\w+)/) { it[1] } as Set
def onCp = project.artifacts.findAll { it.artifactHandler.addedToClasspath }
def have = onCp.collect { it.groupId + ":" + it.artifactId } as Set
def resolve = { g, n, ext, v -> sys.resolveArtifact(rs, new ArtifactRequest(new DefaultArtifact(g, n, ext, v), req.repositories, null)).artifact.file }
def handler = session.container.lookup(ArtifactHandlerManager).getArtifactHandler('jar')
def out = new File(project.build.directory, 'aar'), added = [], resDirs = [], pkgs = [] as Set
best.each { key, v ->
  if (have.contains(key)) return
  def (g, n) = key.split(':'); def f
  try { f = resolve(g, n, isAar.contains(key) ? 'aar' : 'jar', v) } catch (e) { f = resolve(g, n, 'aar', v) }
  def jars = [f]
  if (f.name.endsWith('.aar')) {
    def dir = new File(out, "$g-$n"); jars = []
    new ZipFile(f).withCloseable { z -> z.entries().findAll { !it.directory && it.name ==~ /classes\.jar|libs\/.*\.jar|res\/.*|AndroidManifest\.xml/ }.each { e ->
      def t = new File(dir, e.name); t.parentFile.mkdirs(); z.getInputStream(e).withCloseable { t.bytes = it.bytes }
      if (e.name ==~ /res\/values.*\.xml/) t.text = t.text.replaceAll(/<id name=("[^"]+")\s*\/>/, '<item type="id" name=$1/>') // aapt2-only syntax
        .replaceAll(/<attr name="android:(\w+)"\s*\/>|<item name="android:(\w+)">[^<]*<\/item>/) { m, a1, a2 -> (a1 ?: a2) in fwAttrs ? m : '' } } }
    if (new File(dir, 'classes.jar').exists()) jars << new File(dir, 'classes.jar')
    new File(dir, 'libs').listFiles()?.each { if (it.name.endsWith('.jar')) jars << it }
    if (new File(dir, 'res').isDirectory()) resDirs << new File(dir, 'res')
    def m = new File(dir, 'AndroidManifest.xml')
    if (m.exists()) (m.text =~ /package="([^"]+)"/).each { pkgs << it[1] }
  }
  jars.eachWithIndex { j, i ->
    def ma = new org.apache.maven.artifact.DefaultArtifact(g, n, v, scopes[key], 'jar', i ? "lib$i" : null, handler)
    ma.file = j; added << ma
  }
}
project.setResolvedArtifacts(new LinkedHashSet(onCp + added))
new File(out, 'classpath.txt').text = added.collect { "$it.groupId:$it.artifactId:$it.version:$it.scope" }.join('\n')
log.info("aar.groovy: ${added.size()} class path entries added, ${resDirs.size()} res dirs, ${pkgs.size()} packages")

def gen = new File(project.build.directory, 'generated-sources/r'); gen.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', "$project.basedir/src/main/AndroidManifest.xml", '-I', FW,
           '-J', gen.path, '-F', "$project.build.directory/resources.ap_", '-S', "$project.basedir/src/main/res"]
resDirs.each { cmd += ['-S', it.path] }
pkgs.remove((new File(project.basedir, 'src/main/AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1])
if (pkgs) cmd += ['--extra-packages', pkgs.join(':')]
def p = new ProcessBuilder(cmd*.toString()).redirectErrorStream(true).start()
def txt = p.inputStream.text
if (p.waitFor() != 0) throw new RuntimeException("aapt failed:\n$txt")
def classes = new File(project.build.outputDirectory); classes.mkdirs()
def rFiles = []; gen.eachFileRecurse { if (it.name == 'R.java') rFiles << it.path }
if (javax.tools.ToolProvider.systemJavaCompiler.run(null, null, null, (['-nowarn', '-d', classes.path] + rFiles) as String[]) != 0)
  throw new RuntimeException('javac of R.java failed')
