#!/bin/bash
# Stand-in de la impresora (un dispositivo): la cola "PDF" de CUPS con printer-driver-cups-pdf.
# Las páginas impresas quedan como ficheros PDF en ~/PDF. "PDFCreator", con el mismo driver, es
# una impresora a fichero que el applet no admite. Instala lo que falte (como root), arranca cupsd
# y añade las colas.
set -e
if ! command -v cupsd >/dev/null || ! command -v lpr >/dev/null || [ ! -e /usr/lib/cups/backend/cups-pdf ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq cups cups-bsd printer-driver-cups-pdf >/dev/null
fi
# "lpstat -r" sale con 0 aunque cupsd no responda: se mira lo que dice, y se arranca cupsd si no
# hay ninguno (o si el que había ya ha terminado)
for i in $(seq 100); do
    LC_ALL=C lpstat -r 2>/dev/null | grep -qx "scheduler is running" && break
    pgrep -x cupsd >/dev/null || cupsd
    sleep 0.2
done
# Cada trabajo en su propio fichero ("job_N-..."), sin sobrescribir el anterior
sed -i "s/^#\?Label .*/Label 1/" /etc/cups/cups-pdf.conf
for p in PDF PDFCreator; do
    lpstat -p $p >/dev/null 2>&1 || lpadmin -p $p -E -v cups-pdf:/ -P /usr/share/ppd/cups-pdf/CUPS-PDF_opt.ppd
done
lpstat -p PDF,PDFCreator
