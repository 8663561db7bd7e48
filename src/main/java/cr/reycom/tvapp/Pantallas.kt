/*
 * Compose screens for login and for the channel list, both drawing on one AppViewModel: text
 * fields write straight into its properties and buttons call its methods. The list filters the
 * view model's streams by search text and favourites, but each channel keeps its position in the
 * full list as its number. Each row asks for its own programme guide when it enters composition.
 * Estado shows the shared loading and error state under either screen.
 */
package cr.reycom.tvapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

@Composable
fun LoginScreen(vm: AppViewModel) {
    Column(Modifier.fillMaxSize().padding(32.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
        OutlinedTextField(vm.user, { vm.user = it }, label = { Text("Usuario") }, singleLine = true)
        OutlinedTextField(
            vm.pass, { vm.pass = it }, label = { Text("Contraseña") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Disabled while loading, so the button cannot be pressed again until loading ends.
            Button(onClick = vm::connect, enabled = !vm.loading) { Text("Entrar") }
            // The Lab button exists only in builds with BuildConfig.EXPERIMENTOS set.
            if (BuildConfig.EXPERIMENTOS) OutlinedButton(onClick = vm::cargarLab) { Text("Lab") }
        }
        Estado(vm)
    }
}

@Composable
private fun Estado(vm: AppViewModel) {
    if (vm.loading) Text("Cargando…")
    vm.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}

@Composable
fun ChannelsScreen(vm: AppViewModel) {
    // Local UI state rather than view-model state, so it is lost when this screen leaves
    // composition.
    var sinFavoritos by remember { mutableStateOf(false) }
    val q = vm.query.trim()
    // withIndex runs before filter, so a row keeps its position in the full list: with streams
    // Noticias, Deportes and Cine and a query of dep, only Deportes shows, numbered 2. A blank
    // query matches everything.
    val visibles = vm.streams.withIndex().filter { (_, s) ->
        (q.isEmpty() || s.name.contains(q, ignoreCase = true)) && (!vm.showFavoritesOnly || vm.isFavorite(s.streamId))
    }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(vm.query, { vm.query = it }, label = { Text("Buscar") }, singleLine = true,
                modifier = Modifier.weight(1f))
            // The hint shows when toggleFavoritesFilter returns false and hides when it returns
            // true.
            OutlinedButton(onClick = { sinFavoritos = !vm.toggleFavoritesFilter() }) {
                Text(if (vm.showFavoritesOnly) "Todos" else "Favoritos")
            }
            // Reload is offered only when the list holds a channel from Xtream.lab.
            if (vm.streams.any { it.streamId in Xtream.lab }) OutlinedButton(onClick = vm::cargarLab) { Text("↻ Recargar") }
            OutlinedButton(onClick = vm::updateNow) { Text("Buscar actualización") }
            OutlinedButton(onClick = vm::logout) { Text("Salir") }
        }
        if (sinFavoritos) Text("Todavía no hay favoritos: marcá uno con ☆")
        vm.updateAvailable?.let { info ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Hay una versión nueva: v${info.versionName}")
                Button(onClick = vm::installAvailableUpdate) { Text("Instalar") }
                OutlinedButton(onClick = vm::dismissAvailableUpdate) { Text("Ahora no") }
            }
        }
        if (vm.updateStatus.isNotEmpty()) Text(vm.updateStatus)
        Estado(vm)
        LazyColumn {
            // Keys are stream ids, which LazyColumn requires to be unique, so two streams with the
            // same id would throw.
            items(visibles, key = { it.value.streamId }) { (i, s) -> FilaCanal(vm, i, s) }
        }
    }
}

@Composable
private fun FilaCanal(vm: AppViewModel, i: Int, s: LiveStream) {
    // Keyed on the stream id, so the request runs once per row as it enters composition; rows the
    // lazy list never composes never ask.
    LaunchedEffect(s.streamId) { vm.pedirEpg(s.streamId) }
    Row(Modifier.fillMaxWidth().clickable { vm.open(s) }.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Shown 1-based from the index in the full list.
        Text("${i + 1}", Modifier.width(56.dp))
        Column(Modifier.weight(1f)) {
            Text(s.name + if (vm.isDead(s.streamId)) " · sin señal" else "")
            vm.epg[s.streamId]?.titulo?.let { Text("Ahora: $it", style = MaterialTheme.typography.bodySmall) }
        }
        TextButton(onClick = { vm.toggleFavorite(s.streamId) }) { Text(if (vm.isFavorite(s.streamId)) "★" else "☆") }
    }
}
