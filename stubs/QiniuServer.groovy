// Stand-in for Qiniu storage: answers the zone query with its own address, checks each form
// upload's token and stores the file as DIR/bucket/key. Arguments: PORT ACCESS_KEY SECRET_KEY DIR
import com.sun.net.httpserver.HttpServer
import groovy.json.JsonOutput
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

def (port, accessKey, secretKey, dir) = args
def url = "http://localhost:$port"
def server = HttpServer.create(new InetSocketAddress(port as int), 0)
def reply = { exchange, status, body ->
  def bytes = JsonOutput.toJson(body).bytes
  exchange.responseHeaders.with { add('Content-Type', 'application/json'); add('X-Reqid', 'stub') }
  exchange.sendResponseHeaders(status, bytes.length)
  exchange.responseBody.withStream { it.write(bytes) }
}
server.createContext('/v1/query') { reply(it, 200, [http: [up: [url, url, "-H up $url"], io: [url]], https: [up: [url], io: [url]]]) }
server.createContext('/') { exchange ->
  def boundary = exchange.requestHeaders.getFirst('Content-Type').split('boundary=')[1]
  def fields = [:]
  new String(exchange.requestBody.bytes, 'ISO-8859-1').eachMatch(/(?s)name="([^"]*)".*?\r\n\r\n(.*?)\r\n--\Q$boundary\E/) { all, name, value -> fields[name] = value }
  def (tokenKey, sign, policy) = fields.token.split(':')
  def mac = Mac.getInstance('HmacSHA1')
  mac.init(new SecretKeySpec(secretKey.bytes, 'HmacSHA1'))
  def (bucket, key) = new groovy.json.JsonSlurper().parseText(new String(Base64.urlDecoder.decode(policy))).scope.split(':', 2)
  if (tokenKey != accessKey || sign != Base64.urlEncoder.encodeToString(mac.doFinal(policy.bytes)) || key != fields.key) {
    reply(exchange, 401, [error: 'bad token'])
    return
  }
  def bytes = fields.file.getBytes('ISO-8859-1')
  new File(dir, "$bucket/$key").with { parentFile.mkdirs(); it.bytes = bytes }
  // The hash here is Java's array hash code, unlike Qiniu, which returns its own content-based
  // etag.
  reply(exchange, 200, [key: key, hash: Arrays.hashCode(bytes) as String])
}
server.start()
