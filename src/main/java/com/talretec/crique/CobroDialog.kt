/*
 * Collects the payment method, amount and notes for a Presupuesto and passes them to onConfirmar.
 * All three are local state, so the caller receives nothing until Registrar is pressed. The amount
 * starts at totalParaCobrar and accepts either a comma or a dot as the decimal separator.
 */
package com.talretec.crique

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/** Registro del cobro de un presupuesto: método de pago, monto (por defecto el total a cobrar) y notas. */
@Composable
fun CobroDialog(
    presupuesto: Presupuesto,
    onConfirmar: (String, Double, String) -> Unit,
    onCancelar: () -> Unit
) {
    // Starts with cash selected.
    var metodo by remember { mutableStateOf(Presupuesto.PAGO_EFECTIVO) }
    // The remember has no key, so the amount is computed only on first composition. If presupuesto
    // changes while the dialog stays open, the field is not refreshed.
    var monto by remember {
        val total = presupuesto.totalParaCobrar()
        // Whole totals drop the ".0": 1500.0 becomes "1500", while 1500.5 stays "1500.5".
        mutableStateOf(if (total % 1.0 == 0.0) total.toLong().toString() else total.toString())
    }
    var notas by remember { mutableStateOf("") }
    // A comma is treated as a decimal point, so "1500,50" parses to 1500.5. Blank or non-numeric
    // text gives null, which disables Registrar. Any number that parses is accepted, including 0.
    val montoNumerico = monto.replace(",", ".").toDoubleOrNull()

    AlertDialog(
        onDismissRequest = onCancelar,
        title = { Text("Registrar cobro") },
        text = {
            Column {
                Text("Total a cobrar: ${formatearPrecio(presupuesto.totalParaCobrar())}")
                Spacer(Modifier.height(8.dp))
                // One row per entry in METODOS_PAGO. Both the whole row and the radio button
                // select the method.
                Presupuesto.METODOS_PAGO.forEach { m ->
                    Row(
                        Modifier.fillMaxWidth().clickable { metodo = m },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RadioButton(selected = metodo == m, onClick = { metodo = m })
                        Text(Presupuesto.nombreMetodoPago(m))
                    }
                }
                OutlinedTextField(
                    value = monto,
                    onValueChange = { monto = it },
                    label = { Text("Monto cobrado") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true
                )
                OutlinedTextField(
                    value = notas,
                    onValueChange = { notas = it },
                    label = { Text("Notas del cobro") }
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onConfirmar(metodo, montoNumerico ?: 0.0, notas) },
                enabled = montoNumerico != null
            ) { Text("Registrar") }
        },
        dismissButton = { TextButton(onClick = onCancelar) { Text("Cancelar") } }
    )
}
