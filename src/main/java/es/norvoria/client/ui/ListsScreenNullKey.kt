package es.norvoria.client.ui
