/*
 * Holds the settings the qiniuUpload task reads from uploadConfig.
 */
package com.daldetec.qiniu.upload

class UploadExtension {
  def accessKey
  def secretKey
  def bucket
  def directory = ""//目录，相对于bucket
  def policy = [:]
  def files = [] as File[]
}
