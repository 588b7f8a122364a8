package com.garlemex.taxi.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Pin
import androidx.compose.material.icons.filled.TwoWheeler
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.garlemex.taxi.auth.DriverProfile
import java.util.Calendar

// Formulario para pasar a conductor: vehículo, placa, licencia y documento.
@Composable
fun DriverDataCollectionScreen(
    onDriverProfileSubmit: (DriverProfile) -> Unit,
    onBack: () -> Unit,
    isDarkMode: Boolean
) {
    val shown = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { shown.value = true }
    val vehicleTypes = listOf("Mototaxi" to Icons.Default.TwoWheeler, "Auto" to Icons.Default.DirectionsCar)
    val brands = mapOf(
        "Mototaxi" to listOf("Bajaj", "Honda", "TVS", "Wanxin"),
        "Auto" to listOf("Toyota", "Hyundai", "Kia", "Nissan")
    )
    val models = mapOf(
        "Bajaj" to listOf("RE 205", "Torito"), "Honda" to listOf("CG 150 Cargo"),
        "TVS" to listOf("King"), "Wanxin" to listOf("WX150"),
        "Toyota" to listOf("Yaris", "Corolla"), "Hyundai" to listOf("Accent"),
        "Kia" to listOf("Rio"), "Nissan" to listOf("Versa")
    )
    val thisYear = Calendar.getInstance().get(Calendar.YEAR)
    val years = (thisYear downTo thisYear - 25).map { it.toString() }
    val vehicleType = remember { mutableStateOf("") }
    val vehicleBrand = remember { mutableStateOf("") }
    val vehicleModel = remember { mutableStateOf("") }
    val vehicleYear = remember { mutableStateOf("") }
    val licensePlate = remember { mutableStateOf("") }
    val documentNumber = remember { mutableStateOf("") }
    val driverLicense = remember { mutableStateOf("") }
    val isCustomModel = remember { mutableStateOf(false) }
    val expanded = remember { mutableStateOf(false) }
    val brandExpanded = remember { mutableStateOf(false) }
    val modelExpanded = remember { mutableStateOf(false) }
    val yearExpanded = remember { mutableStateOf(false) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    if (isDarkMode) listOf(Color(0xFF1E1F47), Color(0xFF08817E))
                    else listOf(Color(0xFFE6F4F3), Color.White)
                )
            )
            .verticalScroll(rememberScrollState())
            .padding(vertical = 32.dp),
        contentAlignment = Alignment.Center
    ) {
        // Tarjeta, título, campos y botones aparecen con el mismo estado.
        AnimatedVisibility(visible = shown.value) {
            DriverDataCollectionCardSection(
                shown, shown, true, brands, models, shown, expanded, vehicleType, vehicleTypes,
                vehicleBrand, brandExpanded, vehicleModel, isCustomModel, modelExpanded, yearExpanded,
                vehicleYear, years, licensePlate, documentNumber, driverLicense, onDriverProfileSubmit, onBack
            ).invoke(this)
        }
    }
}

@Composable
internal fun AnimatedVisibilityScope.DriverDataCollectionTitle(isConversion: Boolean) {
    with(DriverDataHeader(isConversion)) { Header() }
}

@Composable
internal fun VehicleModelMenuItems(
    models: List<String>,
    vehicleModel: MutableState<String>,
    isCustomModel: MutableState<Boolean>,
    modelExpanded: MutableState<Boolean>
) {
    models.forEach { m ->
        DropdownMenuItem(text = { Text(m) }, onClick = {
            vehicleModel.value = m
            isCustomModel.value = false
            modelExpanded.value = false
        })
    }
    // "Otro" deja escribir el modelo a mano.
    DropdownMenuItem(text = { Text("Otro") }, onClick = {
        vehicleModel.value = ""
        isCustomModel.value = true
        modelExpanded.value = false
    })
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AnimatedVisibilityScope.DriverDataCollectionForm(
    vehicleBrandsByType: Map<String, List<String>>,
    vehicleModelsByBrand: Map<String, List<String>>,
    buttonsVisible: MutableState<Boolean>,
    expanded: MutableState<Boolean>,
    vehicleType: MutableState<String>,
    vehicleTypes: List<Pair<String, ImageVector>>,
    vehicleBrand: MutableState<String>,
    brandExpanded: MutableState<Boolean>,
    vehicleModel: MutableState<String>,
    isCustomModel: MutableState<Boolean>,
    modelExpanded: MutableState<Boolean>,
    yearExpanded: MutableState<Boolean>,
    vehicleYear: MutableState<String>,
    years: List<String>,
    licensePlate: MutableState<String>,
    documentNumber: MutableState<String>,
    driverLicense: MutableState<String>,
    onSubmit: (DriverProfile) -> Unit,
    onCancel: () -> Unit,
    isConversion: Boolean
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        ExposedDropdownMenuBox(expanded = expanded.value, onExpandedChange = { expanded.value = it }) {
            OutlinedTextField(
                value = vehicleType.value, onValueChange = {}, readOnly = true,
                label = { Text("Tipo de vehículo *") },
                leadingIcon = { Icon(vehicleTypes.firstOrNull { it.first == vehicleType.value }?.second ?: Icons.Default.DirectionsCar, null) },
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value) },
                modifier = Modifier.menuAnchor().fillMaxWidth()
            )
            DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
                vehicleTypes.forEach { (type, icon) ->
                    DropdownMenuItem(text = { Text(type) }, leadingIcon = { Icon(icon, null) }, onClick = {
                        // Otro tipo: marca y modelo se eligen de nuevo.
                        vehicleType.value = type
                        vehicleBrand.value = ""
                        vehicleModel.value = ""
                        expanded.value = false
                    })
                }
            }
        }
        ExposedDropdownMenuBox(expanded = brandExpanded.value, onExpandedChange = { brandExpanded.value = it }) {
            OutlinedTextField(
                value = vehicleBrand.value, onValueChange = {}, readOnly = true,
                label = { Text("Marca *") },
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = brandExpanded.value) },
                modifier = Modifier.menuAnchor().fillMaxWidth()
            )
            DropdownMenu(expanded = brandExpanded.value, onDismissRequest = { brandExpanded.value = false }) {
                vehicleBrandsByType[vehicleType.value].orEmpty().forEach { brand ->
                    DropdownMenuItem(text = { Text(brand) }, onClick = {
                        vehicleBrand.value = brand
                        vehicleModel.value = ""
                        brandExpanded.value = false
                    })
                }
            }
        }
        ExposedDropdownMenuBox(expanded = modelExpanded.value, onExpandedChange = { modelExpanded.value = it }) {
            with(VehicleModelDropdownContent(vehicleModel, modelExpanded, vehicleModelsByBrand[vehicleBrand.value].orEmpty(), isCustomModel)) {
                Content()
            }
        }
        if (isCustomModel.value) {
            OutlinedTextField(
                value = vehicleModel.value, onValueChange = { vehicleModel.value = it },
                label = { Text("Modelo *") }, modifier = Modifier.fillMaxWidth()
            )
        }
        ExposedDropdownMenuBox(expanded = yearExpanded.value, onExpandedChange = { yearExpanded.value = it }) {
            VehicleYearMenuContent(vehicleYear, yearExpanded, years)
        }
        OutlinedTextField(
            value = licensePlate.value, onValueChange = { licensePlate.value = it.uppercase() },
            label = { Text("Placa *") }, leadingIcon = { Icon(Icons.Default.Pin, null) },
            singleLine = true, modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = driverLicense.value, onValueChange = { driverLicense.value = it },
            label = { Text("Licencia de conducir *") }, leadingIcon = { Icon(Icons.Default.Badge, null) },
            singleLine = true, modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = documentNumber.value, onValueChange = { documentNumber.value = it.take(8) },
            label = { Text("DNI (8 dígitos) *") }, leadingIcon = { Icon(Icons.Default.Badge, null) },
            singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.fillMaxWidth()
        )
        AnimatedVisibility(visible = buttonsVisible.value) {
            DriverFormContent(
                onSubmit, onCancel, vehicleType, vehicleBrand, vehicleModel, vehicleYear,
                licensePlate, driverLicense, documentNumber, isConversion
            )
        }
    }
}
