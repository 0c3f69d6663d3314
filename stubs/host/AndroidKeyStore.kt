package host

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Stand-in for the phone's Android Keystore, the "AndroidKeyStore" JCA provider the JVM lacks:
 * AES keys held in memory, with only what security-crypto 1.1.0 (and its Tink) ask for, a KeyStore
 * (load, containsAlias, getKey, deleteEntry) and an "AES" KeyGenerator taking a KeyGenParameterSpec.
 * As a Robolectric plugin (META-INF/services) it puts an empty one in place before each app start,
 * as a fresh install has, for every test and the start harness.
 */
class AndroidKeyStore : TestEnvironmentLifecyclePlugin {
  override fun onSetupApplicationState() {
    Security.removeProvider("AndroidKeyStore")
    Security.addProvider(Keystore())
  }
}

private class Keystore : Provider("AndroidKeyStore", "1.0", "in-memory stand-in") {
  val held: MutableMap<String, SecretKey> = ConcurrentHashMap()
  init {
    putService(Svc("KeyStore", "AndroidKeyStore") { Store() })
    putService(Svc("KeyGenerator", "AES") { Gen() })
  }
  inner class Svc(type: String, alg: String, val make: () -> Any) : Service(this@Keystore, type, alg, make.javaClass.name, null, null) {
    override fun newInstance(param: Any?) = make()
  }
  inner class Store : KeyStoreSpi() {
    override fun engineLoad(s: InputStream?, password: CharArray?) {}
    override fun engineContainsAlias(alias: String) = alias in held
    override fun engineGetKey(alias: String, password: CharArray?): Key? = held[alias]
    override fun engineDeleteEntry(alias: String) { held.remove(alias) }
    override fun engineAliases() = Collections.enumeration(held.keys)
    override fun engineSize() = held.size
    override fun engineIsKeyEntry(alias: String) = alias in held
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineGetCreationDate(alias: String): Date? = null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = no()
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = no()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = no()
    override fun engineStore(s: OutputStream?, password: CharArray?) = no()
  }
  inner class Gen : KeyGeneratorSpi() {
    private lateinit var spec: KeyGenParameterSpec
    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
    override fun engineInit(random: SecureRandom?) = no()
    override fun engineInit(keySize: Int, random: SecureRandom?) = no()
    override fun engineGenerateKey(): SecretKey =
      SecretKeySpec(ByteArray(spec.keySize / 8).also { SecureRandom().nextBytes(it) }, "AES").also { held[spec.keystoreAlias] = it }
  }
  private fun no(): Nothing = throw UnsupportedOperationException("not on this host")
}
