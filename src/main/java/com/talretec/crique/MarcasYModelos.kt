/*
 * Holds a fixed table of car makes with their model lists, used as suggestions in the vehicle
 * form, and answers lookups by make name. marcas gives the makes in the order they are written.
 * modelosDe matches a make ignoring case and surrounding spaces and returns an empty list for an
 * unknown make.
 */
package com.talretec.crique

/** Marcas y modelos que ofrece el formulario de vehículo; el usuario puede escribir otros. */
object MarcasYModelos {
    /**
     * linkedMapOf keeps insertion order, so marcas comes out in the alphabetical order written
     * here.
     */
    private val modelosPorMarca = linkedMapOf(
        "Chevrolet" to listOf("Onix", "Prisma", "Cruze", "Tracker", "S10", "Spin"),
        "Citroën" to listOf("C3", "C4 Cactus", "Berlingo", "Jumpy"),
        "Fiat" to listOf("Cronos", "Argo", "Mobi", "Strada", "Toro", "Fiorino", "Ducato"),
        "Ford" to listOf("Ka", "Fiesta", "Focus", "EcoSport", "Territory", "Ranger", "Transit"),
        "Honda" to listOf("Fit", "City", "Civic", "HR-V", "CR-V"),
        "Hyundai" to listOf("HB20", "Creta", "Tucson"),
        "Iveco" to listOf("Daily", "Tector"),
        "Jeep" to listOf("Renegade", "Compass"),
        "Nissan" to listOf("March", "Versa", "Sentra", "Kicks", "Frontier"),
        "Peugeot" to listOf("208", "2008", "308", "Partner", "Boxer"),
        "Renault" to listOf("Clio", "Sandero", "Logan", "Kwid", "Duster", "Kangoo", "Master"),
        "Toyota" to listOf("Etios", "Yaris", "Corolla", "Corolla Cross", "Hilux", "SW4"),
        "Volkswagen" to listOf("Gol", "Polo", "Virtus", "Vento", "T-Cross", "Taos", "Amarok", "Saveiro")
    )

    val marcas: List<String> = modelosPorMarca.keys.toList()

    /** Modelos conocidos de la marca (sin distinguir mayúsculas); vacío si no se conoce. */
    fun modelosDe(marca: String): List<String> =
        modelosPorMarca.entries.firstOrNull { it.key.equals(marca.trim(), ignoreCase = true) }?.value.orEmpty()
}
