/*
 * Tests the upload plugin end to end: each test writes a Gradle build into target, runs its
 * qiniuUpload task in a separate Gradle process against the local stub server, and checks the
 * output, the exit code and the stored files.
 */
package com.daldetec.qiniu.upload

import org.junit.Test

class QiNiuUploadPluginTest {
  /**
   * Port 0 picks a free port, and the socket closes at once so the stub server can bind it.
   */
  static int port = new ServerSocket(0).withCloseable { it.localPort }
  static File store = File.createTempDir()
  static { new GroovyShell().run(new File('stubs/QiniuServer.groovy'), [port, 'ak', 'sk', store] as String[]) }

  static String upload(String settings) {
    // Returns Gradle's output with its exit code appended; only test-classpath jars matching
    // qiniu, okhttp, okio or gson, split on ':', go onto the build classpath.
    new File('target/build.gradle').text = """buildscript { dependencies { classpath files('classes', '${System.getProperty('java.class.path').split(':').grep(~/.*(qiniu|okhttp|okio|gson).*jar/).join("', '")}') } }
apply plugin: com.daldetec.qiniu.upload.QiNiuUploadPlugin
com.qiniu.common.AutoZone.instance = new com.qiniu.common.AutoZone('http://localhost:$port')
uploadConfig { accessKey = 'ak'; secretKey = 'sk'; bucket = 'b'; files = [file('../pom.xml'), file('missing')]; $settings }"""
    'gradle -q --no-daemon -p target qiniuUpload'.execute().with { text + waitFor() }
  }

  @Test void uploadsEachFileUnderDirectory() {
    def out = upload("directory = 'docs'; files += file('../README.md')")
    ['pom.xml', 'README.md'].each {
      assert new File(store, "b/docs/$it").text == new File(it).text
      assert out.contains("docs/$it")
    }
  }

  @Test void missingSecretKeyEndsTask() {
    assert upload("secretKey = ''").contains('secretKey cannot be empty')
  }

  @Test void noRegularFileEndsTask() {
    assert upload("files = [file('missing')]").contains('files cannot be empty')
  }

  @Test void wrongSecretKeyPrintsErrorResponse() {
    def out = upload("secretKey = 'bad'")
    assert out =~ /status:401.*error:bad token/
    // The trailing 1 is the failed task's exit code, which upload appends to the output.
    assert out.endsWith('1')
    assert !new File(store, 'b/pom.xml').exists()
  }
}
