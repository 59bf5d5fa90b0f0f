/*
 * Stand-in for the USB key (a hardware device): it holds an RSA key pair in a file (PKCS#8 private
 * key and X.509 public key, Base64, one per line) and signs the challenge it is given with
 * SHA256withRSA, as the key does for the platform's USB-key login.
 *
 *   java stubs/servers/UsbKeyDevice.java KEYFILE publicKey       prints the public key (X.509, Base64)
 *   java stubs/servers/UsbKeyDevice.java KEYFILE sign CHALLENGE  prints the signature (Base64)
 */
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.List;

public class UsbKeyDevice {

    public static void main(String[] args) throws Exception {
        Path keyFile = Path.of(args[0]);
        if (!Files.exists(keyFile)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            var keyPair = generator.generateKeyPair();
            Files.write(keyFile, List.of(Base64.getEncoder().encodeToString(keyPair.getPrivate().getEncoded()),
                Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded())));
        }
        List<String> lines = Files.readAllLines(keyFile);
        if ("publicKey".equals(args[1])) {
            System.out.println(lines.get(1));
        } else if ("sign".equals(args[1])) {
            PrivateKey privateKey = KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(lines.get(0))));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(privateKey);
            signature.update(args[2].getBytes(StandardCharsets.UTF_8));
            System.out.println(Base64.getEncoder().encodeToString(signature.sign()));
        }
    }
}
