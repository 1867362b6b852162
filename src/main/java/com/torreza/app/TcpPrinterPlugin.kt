/*
 * Sends receipt bytes from the Capacitor web layer to printers over a raw TCP socket or a
 * Bluetooth RFCOMM socket. It also tests and scans TCP ports, reports the phone's local IPv4
 * address and lists paired Bluetooth devices. Blocking socket work runs on the shared cached pool
 * io, and the call is settled from that worker thread. Bluetooth entry points first check the
 * runtime permission on Android 12 and later, and continue in a @PermissionCallback that checks
 * the grant again before doing the work.
 */
package com.torreza.app

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Base64
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import java.net.Inet4Address
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Puente directo con la impresora térmica de red (TCP/IP, puerto 9100) o por Bluetooth.
 */
@CapacitorPlugin(
  name = "TcpPrinter",
  // Permiso de Bluetooth para listar y usar impresoras emparejadas (Android 12+).
  permissions = [
    Permission(
      alias = "bluetooth",
      strings = [Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN]
    )
  ]
)
class TcpPrinterPlugin : Plugin() {

  /**
   * The cached pool creates threads on demand, so imprimirBluetooth can submit nested connect and
   * write tasks from a task already running here without waiting for a free thread.
   */
  private val io = Executors.newCachedThreadPool()

  override fun handleOnDestroy() {
    // shutdownNow interrupts tasks still running on io and drops queued ones before the base
    // plugin teardown.
    io.shutdownNow()
    super.handleOnDestroy()
  }

  /**
   * On a missing, empty or undecodable value this method rejects the call itself and returns null,
   * so callers only need ?: return and must not reject again.
   */
  private fun bytesDe(call: PluginCall): ByteArray? {
    val b64 = call.getString("bytesBase64")
    if (b64.isNullOrEmpty()) {
      call.reject("Faltan los bytes del ticket", "SIN_DATOS")
      return null
    }
    return try {
      Base64.decode(b64, Base64.DEFAULT)
    } catch (e: IllegalArgumentException) {
      call.reject("Bytes inválidos", "SIN_DATOS")
      null
    }
  }

  // ─── Impresión de red ───────────────────────────────────────────────────────

  /**
   * Abre un socket TCP a ip:puerto, envía los bytes ESC/POS y cierra.
   * Entrada: { ip: string, puerto?: number, bytesBase64: string, timeoutMs?: number }
   */
  @PluginMethod
  fun print(call: PluginCall) {
    val ip = call.getString("ip")
    // getInt with a default gives a non-null value here, so !! only unwraps the type; puerto falls
    // back to 9100 and timeoutMs to 10000.
    val puerto = call.getInt("puerto", 9100)!!
    val timeoutMs = call.getInt("timeoutMs", 10000)!!

    if (ip.isNullOrBlank()) {
      call.reject("Falta la IP de la impresora", "SIN_IP")
      return
    }
    // The IP is checked before the bytes, so a call missing both is rejected with SIN_IP.
    val bytes = bytesDe(call) ?: return

    io.execute {
      try {
        // Connect waits for the smaller of TIMEOUT_CONEXION_MS and timeoutMs: with timeoutMs 10000
        // it waits 3000 ms, with 1000 it waits 1000 ms. use closes the socket after the flush, and
        // also on failure.
        java.net.Socket().use { socket ->
          socket.connect(java.net.InetSocketAddress(ip, puerto), minOf(TIMEOUT_CONEXION_MS, timeoutMs))
          // soTimeout is set after connecting and applies to reads on this socket.
          socket.soTimeout = timeoutMs
          val salida = socket.getOutputStream()
          salida.write(bytes)
          salida.flush()
        }
        call.resolve(JSObject().put("ok", true))
      } catch (e: Exception) {
        // When the exception has no message, its simple class name appears in the parentheses.
        call.reject("No se pudo imprimir en $ip:$puerto (${e.message ?: e.javaClass.simpleName})", "ERROR_IMPRESION", e)
      }
    }
  }

  /**
   * Comprueba si un ip:puerto acepta conexión TCP (TCP connect = handshake SYN/SYN-ACK/ACK).
   * Entrada: { ip: string, puerto?: number, timeoutMs?: number } → { ok: boolean }
   */
  @PluginMethod
  fun probar(call: PluginCall) {
    val ip = call.getString("ip") ?: run { call.reject("Falta la IP", "SIN_IP"); return }
    val puerto = call.getInt("puerto", 9100)!!
    val timeoutMs = call.getInt("timeoutMs", 500)!!

    io.execute {
      // Any failure, including a timeout, a refused connection or an unresolvable host, becomes ok
      // false, so after the ip check this method always resolves.
      val ok = try {
        java.net.Socket().use { s -> s.connect(java.net.InetSocketAddress(ip, puerto), timeoutMs) }
        true
      } catch (e: Exception) {
        false
      }
      call.resolve(JSObject().put("ok", ok))
    }
  }

  /**
   * Escanea 254 IPs de la subred buscando el puerto indicado (9100 por defecto) abierto.
   * Entrada: { subred: string, puerto?: number } → { encontradas: string[] }
   */
  @PluginMethod
  fun scan(call: PluginCall) {
    val subred = call.getString("subred") ?: run { call.reject("Falta la subred (ej. 192.168.1)", "SIN_SUBRED"); return }
    val puerto = call.getInt("puerto", 9100)!!
    if (!subred.matches(Regex("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\$"))) {
      call.reject("Subred inválida", "SIN_SUBRED"); return
    }

    io.execute {
      // A separate pool of 32 threads bounds how many connects run at once. At 300 ms per attempt,
      // the 254 probes take 8 rounds, about 2.4 s at worst.
      val grupo = Executors.newFixedThreadPool(32)
      try {
        val tareas = (1..254).map { i ->
          Callable<String?> {
            val ip = "$subred.$i"
            try {
              java.net.Socket().use { s ->
                s.connect(java.net.InetSocketAddress(ip, puerto), 300)
              }
              ip
            } catch (e: Exception) {
              null
            }
          }
        }
        // invokeAll waits for every task and returns the futures in task order, so addresses come
        // back ascending by host number. Tasks catch their own errors and return null, so
        // mapNotNull keeps only the open hosts.
        val encontradas = grupo.invokeAll(tareas).mapNotNull { it.get() }
        call.resolve(JSObject().put("encontradas", JSArray(encontradas)))
      } catch (e: Exception) {
        call.reject("No se pudo buscar en la red: ${e.message}", "ERROR_RED", e)
      } finally {
        // The group is shut down on success and failure alike, so its threads do not outlive the
        // call.
        grupo.shutdownNow()
      }
    }
  }

  /**
   * Lee la IP local del teléfono.
   * Salida: { wifi: boolean, ip: string|null, prefijo: number|null }
   */
  @PluginMethod
  fun infoRed(call: PluginCall) {
    // This runs on the calling thread without io, since it only queries ConnectivityManager.
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val red = cm.activeNetwork
    val caps = if (red != null) cm.getNetworkCapabilities(red) else null
    // wifi is true for Wi-Fi or Ethernet transport, and false when there is no active network or
    // no capabilities.
    val wifi = caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true ||
      caps?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true

    val dir = if (red != null) {
      cm.getLinkProperties(red)?.linkAddresses
        ?.firstOrNull { it.address is Inet4Address }
    } else null

    call.resolve(
      JSObject()
        .put("wifi", wifi)
        .put("ip", dir?.address?.hostAddress)
        .put("prefijo", dir?.prefixLength)
    )
  }

  // ─── Impresión Bluetooth (clásico SPP) ──────────────────────────────────────

  private fun necesitaPermisoBluetooth(): Boolean =
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
      getPermissionState("bluetooth") != PermissionState.GRANTED

  /**
   * Returns null when there is no BluetoothManager or adapter, and callers then reject with
   * SIN_BLUETOOTH.
   */
  private fun adaptador(): BluetoothAdapter? =
    (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter

  /** Lista dispositivos Bluetooth emparejados. Salida: { dispositivos: [{ nombre, mac }] } */
  @PluginMethod
  fun listBluetooth(call: PluginCall) {
    // Below Android 12 no permission is needed and listing proceeds directly. Otherwise the
    // request resumes in permisoListar, which is named by string.
    if (necesitaPermisoBluetooth()) { requestPermissionForAlias("bluetooth", call, "permisoListar"); return }
    listar(call)
  }

  @PermissionCallback
  private fun permisoListar(call: PluginCall) {
    // The grant is checked again after the prompt, because the user may have denied it.
    if (necesitaPermisoBluetooth()) { call.reject("Kuadra necesita el permiso de dispositivos cercanos para usar la impresora Bluetooth", "SIN_PERMISO"); return }
    listar(call)
  }

  @SuppressLint("MissingPermission")
  private fun listar(call: PluginCall) {
    val a = adaptador() ?: run { call.reject("Este dispositivo no tiene Bluetooth", "SIN_BLUETOOTH"); return }
    if (!a.isEnabled) { call.reject("Activa el Bluetooth", "BLUETOOTH_APAGADO"); return }
    val lista = JSArray()
    // bondedDevices holds only paired devices, so no discovery is needed; a device without a name
    // is listed under its address.
    for (d in a.bondedDevices) {
      lista.put(JSObject().put("nombre", d.name ?: d.address).put("mac", d.address))
    }
    call.resolve(JSObject().put("dispositivos", lista))
  }

  /**
   * Imprime bytes ESC/POS por un socket RFCOMM (SPP).
   * Entrada: { mac: string, bytesBase64: string, timeoutMs?: number }
   */
  @PluginMethod
  fun printBluetooth(call: PluginCall) {
    if (necesitaPermisoBluetooth()) { requestPermissionForAlias("bluetooth", call, "permisoImprimir"); return }
    imprimirBluetooth(call)
  }

  @PermissionCallback
  private fun permisoImprimir(call: PluginCall) {
    if (necesitaPermisoBluetooth()) { call.reject("Kuadra necesita el permiso de dispositivos cercanos para usar la impresora Bluetooth", "SIN_PERMISO"); return }
    imprimirBluetooth(call)
  }

  @SuppressLint("MissingPermission")
  private fun imprimirBluetooth(call: PluginCall) {
    // Las direcciones Bluetooth van en mayúsculas (XX:XX:XX:XX:XX:XX).
    // Se normaliza para tolerar mac copiada en minúsculas, que de
    // otra forma haría fallar BluetoothAdapter.getRemoteDevice.
    val mac = call.getString("mac")?.uppercase()
    // timeoutMs bounds only the write below; the connect wait is a fixed 6000 ms.
    val timeoutMs = call.getInt("timeoutMs", 10000)!!.toLong()
    if (mac.isNullOrBlank()) { call.reject("Falta la impresora Bluetooth", "SIN_MAC"); return }
    val bytes = bytesDe(call) ?: return
    val a = adaptador() ?: run { call.reject("Este dispositivo no tiene Bluetooth", "SIN_BLUETOOTH"); return }
    if (!a.isEnabled) { call.reject("Activa el Bluetooth", "BLUETOOTH_APAGADO"); return }

    io.execute {
      var socket: BluetoothSocket? = null
      try {
        // getRemoteDevice throws for a malformed address, and the catch below turns that into
        // ERROR_IMPRESION.
        val dispositivo = a.getRemoteDevice(mac)
        // Discovery is cancelled before connecting; a SecurityException from it is ignored so that
        // printing continues.
        try { a.cancelDiscovery() } catch (_: SecurityException) {}

        socket = dispositivo.createRfcommSocketToServiceRecord(SPP)
        // connect() puede quedarse colgado; se acota por futuro y se cierra el
        // socket si excede el tiempo, devolviendo un error claro en vez de
        // dejar la llamada esperando para siempre.
        val s = socket
        // Connect runs as a separate task on io so this thread can wait on it with a limit. The
        // local s gives the lambda a non-null value to capture.
        val conexion = io.submit { s.connect() }
        try {
          conexion.get(6000L, TimeUnit.MILLISECONDS)
        } catch (e: java.util.concurrent.TimeoutException) {
          // Closing the socket makes the blocked connect in the other task fail, which frees that
          // thread.
          s.close()
          throw Exception("la impresora no respondió")
        }

        val salida = s.outputStream
        val envio = io.submit {
          salida.write(bytes)
          salida.flush()
        }
        // If the write takes longer than timeoutMs, get throws TimeoutException, which the outer
        // catch handles; finally then closes the socket.
        envio.get(timeoutMs, TimeUnit.MILLISECONDS)

        // The 400 ms pause comes after the flush and before resolve, so the close in finally
        // happens at least 400 ms after the bytes reach the stream.
        Thread.sleep(400)
        call.resolve(JSObject().put("ok", true))
      } catch (e: Exception) {
        // Future.get wraps task failures in ExecutionException, so the cause's message is used
        // first. For example, an IOException from connect shows its own text rather than the
        // wrapper's.
        val causa = (e.cause ?: e).message ?: e.javaClass.simpleName
        call.reject("No se pudo imprimir por Bluetooth en $mac ($causa)", "ERROR_IMPRESION", e)
      } finally {
        // The socket is closed on every path. Close errors are swallowed so they cannot replace
        // the resolve or reject already sent.
        try { socket?.close() } catch (_: Exception) {}
      }
    }
  }

  companion object {
    /**
     * Upper limit for the TCP connect in print; timeoutMs can only shorten it.
     */
    private const val TIMEOUT_CONEXION_MS = 3000
    /**
     * Service UUID passed to createRfcommSocketToServiceRecord to open the RFCOMM connection.
     */
    private val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
  }
}
