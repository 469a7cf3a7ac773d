/*
 * Opens TCP connections to a target through a SOCKS5 proxy, as a socket factory. Every
 * createSocket overload yields an unconnected Tunnel, and its connect override reaches the
 * configured proxy, then runs the greeting, an optional username/password login and a CONNECT
 * request, all within one deadline. PROXY_DNS works with this: its address carries the target name
 * as its host string, so the tunnel sends that name to the proxy. Proxy host, port, login and
 * password are fixed at construction and shared by every tunnel from one factory.
 */
package ru.melredor.shadowlantern;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

import okhttp3.Dns;

/** Фабрика сокетов, которые подключаются к цели через SOCKS5-прокси. */
final class Socks5Sockets extends SocketFactory {
  /** Не разрешает имена локально: имя узла передаётся прокси, адрес лишь заглушка. */
  static final Dns PROXY_DNS = hostname -> {
    // The four zero bytes are not what gets sent for a name: connect reads getHostString, which
    // returns the hostname given here.
    InetAddress placeholder = InetAddress.getByAddress(hostname, new byte[4]);
    return Collections.singletonList(placeholder);
  };
  private final String host, login, password;
  private final int port;

  Socks5Sockets(String host, int port, String login, String password) {
    this.host = host;
    this.port = port;
    this.login = login;
    this.password = password;
  }

  @Override public Socket createSocket() {
    return new Tunnel();
  }

  @Override public Socket createSocket(String host, int port) throws IOException {
    return connected(InetSocketAddress.createUnresolved(host, port), null);
  }

  @Override public Socket createSocket(InetAddress host, int port) throws IOException {
    return connected(new InetSocketAddress(host, port), null);
  }

  @Override public Socket createSocket(
      String host, int port, InetAddress local, int localPort) throws IOException {
    return connected(InetSocketAddress.createUnresolved(host, port),
        new InetSocketAddress(local, localPort));
  }

  @Override public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort)
      throws IOException {
    return connected(new InetSocketAddress(host, port), new InetSocketAddress(local, localPort));
  }

  private Socket connected(InetSocketAddress address, InetSocketAddress localAddress)
      throws IOException {
    Socket socket = createSocket();
    if (localAddress != null) socket.bind(localAddress);
    // The 10-second limit covers reaching the proxy and the whole handshake, because
    // Tunnel.connect measures both against one deadline.
    socket.connect(address, 10_000);
    return socket;
  }

  /**
   * Turns the shared deadline into a millisecond timeout of at least 1, since 0 would mean no
   * limit; for example, 0.4 ms left gives 0 from toMillis, so 1 is returned.
   */
  private static int remaining(long deadline) throws SocketTimeoutException {
    long left = deadline - System.nanoTime();
    if (left <= 0) throw new SocketTimeoutException("SOCKS5 не ответил вовремя.");
    return (int) Math.max(1, TimeUnit.NANOSECONDS.toMillis(left));
  }

  private final class Tunnel extends Socket {
    Tunnel() {
      // NO_PROXY makes super.connect reach the proxy host directly.
      super(Proxy.NO_PROXY);
    }

    @Override public void connect(SocketAddress endpoint, int timeoutMillis) throws IOException {
      if (!(endpoint instanceof InetSocketAddress)) {
        throw new IOException("Неверный адрес для SOCKS5.");
      }
      // A timeout of 0 would normally mean waiting forever, so it is replaced with 10 seconds.
      long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(
          timeoutMillis == 0 ? 10_000 : timeoutMillis);
      // Saved so that the short read timeouts set during the handshake are undone at the end.
      int originalTimeout = getSoTimeout();
      try {
        super.connect(new InetSocketAddress(host, port), remaining(deadline));
        OutputStream output = getOutputStream();
        DataInputStream input = new DataInputStream(getInputStream());
        // Offers exactly one method, version 5: 0 (no login) when login is empty, otherwise 2
        // (username and password); the proxy must echo that same method.
        byte method = (byte) (login.isEmpty() ? 0 : 2);
        output.write(new byte[] {5, 1, method});
        output.flush();
        setSoTimeout(remaining(deadline));
        if (input.readUnsignedByte() != 5 || input.readUnsignedByte() != method) {
          throw new IOException("SOCKS5 не принял способ входа.");
        }
        if (method == 2) authenticate(input, output, deadline);
        InetSocketAddress original = (InetSocketAddress) endpoint;
        String name = original.getHostString();
        // Colons mark IPv6 literals and four dotted numbers mark IPv4; these are sent as raw bytes
        // with type 1 (4 bytes) or 4 (16 bytes).
        if (name.contains(":") || name.matches("(?:[0-9]+\\.){3}[0-9]+")) {
          byte[] address = InetAddress.getByName(name).getAddress();
          output.write(new byte[] {5, 1, 0, (byte) (address.length == 4 ? 1 : 4)});
          output.write(address);
        } else {
          // Any other name goes as type 3 with a one-byte length, so it must be 1 to 255 bytes.
          byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
          if (nameBytes.length == 0 || nameBytes.length > 255) {
            throw new IOException("Неверное имя узла SOCKS5.");
          }
          output.write(new byte[] {5, 1, 0, 3, (byte) nameBytes.length});
          output.write(nameBytes);
        }
        // The port goes high byte first; 443 is sent as 1, then 187.
        output.write(original.getPort() >>> 8);
        output.write(original.getPort() & 0xff);
        output.flush();
        setSoTimeout(remaining(deadline));
        // The reply must carry version 5, status 0 (success) and a zero reserved byte.
        if (input.readUnsignedByte() != 5 || input.readUnsignedByte() != 0
            || input.readUnsignedByte() != 0) {
          throw new IOException("SOCKS5 не открыл соединение.");
        }
        int finalLength;
        switch (input.readUnsignedByte()) {
          case 1 -> finalLength = 4;
          case 4 -> finalLength = 16;
          case 3 -> finalLength = input.readUnsignedByte();
          default -> throw new IOException("Неверный ответ SOCKS5.");
        }
        // Reads and discards the bound address plus two port bytes, so later reads start at
        // tunnelled data; a type 3 reply of length 10 consumes 12 bytes.
        input.readFully(new byte[finalLength + 2]);
        setSoTimeout(originalTimeout);
      } catch (IOException | RuntimeException error) {
        // On any failure the socket is closed, and an error from close is dropped so the original
        // error reaches the caller.
        try {
          close();
        } catch (IOException ignored) {
        }
        throw error;
      }
    }

    @Override public void connect(SocketAddress endpoint) throws IOException {
      connect(endpoint, 10_000);
    }

    private void authenticate(DataInputStream input, OutputStream output, long deadline)
        throws IOException {
      byte[] user = login.getBytes(StandardCharsets.UTF_8);
      byte[] secret = password.getBytes(StandardCharsets.UTF_8);
      // Only reached with a non-empty login; each field has a one-byte length, and the password
      // must not be empty.
      if (user.length > 255 || secret.length == 0 || secret.length > 255) {
        throw new IOException("Неверные данные входа SOCKS5.");
      }
      output.write(new byte[] {1, (byte) user.length});
      output.write(user);
      output.write(secret.length);
      output.write(secret);
      output.flush();
      setSoTimeout(remaining(deadline));
      // The reply must have subnegotiation version 1 and status 0; anything else means the login
      // was rejected.
      if (input.readUnsignedByte() != 1 || input.readUnsignedByte() != 0) {
        throw new IOException("SOCKS5 отклонил данные входа.");
      }
    }
  }
}
