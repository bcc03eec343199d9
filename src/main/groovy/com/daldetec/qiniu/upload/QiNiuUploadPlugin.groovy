/*
 * Registers an uploadConfig extension and a qiniuUpload task whose action checks the key pair and
 * bucket, then uploads each regular file in the configured list to Qiniu storage under an optional
 * directory prefix. A missing setting or an empty file list ends the action with a printed
 * message, not a build failure.
 */
package com.daldetec.qiniu.upload

import com.qiniu.common.QiniuException
import com.qiniu.common.Zone
import com.qiniu.storage.Configuration
import com.qiniu.storage.UploadManager
import com.qiniu.util.Auth
import com.qiniu.util.StringMap
import org.gradle.api.Plugin
import org.gradle.api.Project

class QiNiuUploadPlugin implements Plugin<Project> {

  @Override
  void apply(Project project) {
    project.extensions.create("uploadConfig", UploadExtension)

    project.task("qiniuUpload") {
      doLast {
        String accessKey = project.uploadConfig.accessKey
        if (!accessKey) {
          println "accessKey cannot be empty"
          return
        }

        String secretKey = project.uploadConfig.secretKey
        if (!secretKey) {
          println "secretKey cannot be empty"
          return
        }

        String bucket = project.uploadConfig.bucket
        if (!bucket) {
          println "bucket cannot be empty"
          return
        }

        String directory = project.uploadConfig.directory
        // Adds a trailing slash when missing, so "img" becomes "img/" and a.png is stored under
        // the key "img/a.png".
        if (directory) {
          directory = directory.endsWith("/") ? directory : directory + "/"
        } else {
          directory = ""
        }

        def policy = new StringMap(project.uploadConfig.policy)

        File[] files = project.uploadConfig.files
        //过滤非法文件
        files = files?.findAll {
          it.isFile()
        }

        println("upload files : " + files)
        if (!files || files.toList().isEmpty()) {
          println "files cannot be empty"
          return
        }

        def auth = Auth.create(accessKey, secretKey)
        def uploadManager = new UploadManager(new Configuration(Zone.autoZone()))
        files.each {
          def key = directory + it.getName()
          // Each file gets its own token scoped to its key, valid 3600 seconds.
          def token = auth.uploadToken(bucket, key, 3600, policy)
          try {
            def response = uploadManager.put(it, key, token)
            println(response.bodyString())
          } catch (QiniuException e) {
            println(e.response?.toString() ?: e.message)
            throw e
          }
        }
      }
    }
  }
}
